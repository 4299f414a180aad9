/*
 * Holds the name, number, comment and type of one function as strings, each null until its setter
 * stores a value; the setters overwrite without any check.
 */
package heps.epics.plcparser.model.plc.data;

/** Function (FC / FB) data structure.
 */
public class FunctionData {
	    private String name = null;
	    private String num = null;
	    private String comment = null;
	    private String type = null;

	    public void setName(String _name)
	    {
	    	name = _name;
	    }
	    public void setNum(String _num)
	    {
	    	num = _num;
	    }
	    public void setComment(String _comment)
	    {
	    	comment = _comment;
	    }
	    public void setType(String _type)
	    {
	    	type = _type;
	    }
}
