/*
 * Plain holder for a data block's name, number, type, comment and numFB, all kept as strings that
 * stay null until a setter is called; toString renders them for display.
 */
package heps.epics.plcparser.model.plc.data;

/** DataBlock data structure.
 */
public class DataBlockData {
	    private String name = null;
	    private String num = null;
	    private String comment = null;
	    private String type = null;
	    private String numFB = null;
	    
	    /**
	     * The fields are already null from their initializers, so a new instance reports every
	     * property as null.
	     */
	    public DataBlockData()
	    {
	    	num = null; comment = null; numFB = null;
	    }
	    public String getName()
	    {
	    	return name;
	    }
	    public String getNum()
	    {
	    	return num;
	    }
	    public String getComment()
	    {
	    	return comment;
	    }
	    public String getType()
	    {
	    	return type;
	    }
	    public String getNumFB()
	    {
	    	return numFB;
	    }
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
	    public void setNumFB(String _numFB)
	    {
	    	numFB = _numFB;
	    }
	    /**
	     * Builds three newline-terminated lines; string concatenation prints any field still null
	     * as the text null, so an unset number shows as "Num : null".
	     */
	    public String toString()
	    {
	    	String result = "";
	    	result = "DataBlock Name : " + name + ", Num : " + num + "\n";
	    	result = result.concat("Type : " + type + ", NumFB : " + numFB + "\n");
	    	result = result.concat("Comment : " + comment + "\n");
	    	return result;
	    }
}
