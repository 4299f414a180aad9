/*
 * Plain holder describing a list entry (name, memory area, integer address, list type and
 * comment), exposed through getters, setters and a display string.
 */
package heps.epics.plcparser.model.plc.data;

import java.util.logging.Logger;

public class ListData {
    private String name = null;
    private String memoryArea = null;
    /**
     * The address stays 0 until setAddress is called, so an unset entry cannot be told apart from
     * one at address 0.
     */
    private int address = 0;
    private String comment = null;
    private String listType = null;
    private static final Logger LOGGER = Logger.getLogger(ListData.class.getName());
    
    public ListData()
    {
    	
    }
    public String getName()
    {
    	return name;
    }
    public String getMemoryArea()
    {
    	return memoryArea;
    }
    public String getComment()
    {
    	return comment;
    }
    public String getListType()
    {
    	return listType;
    }
    public int getAddress()
    {
    	return address;
    }
    public void setName(String _name)
    {
    	name = _name;
    }
    public void setMemoryArea(String _memoryArea)
    {
    	memoryArea = _memoryArea;
    }
    public void setComment(String _comment)
    {
    	comment = _comment;
    }
    public void setListType(String _listType)
    {
    	listType = _listType;
    }
    public void setAddress(int _address)
    {
    	address  = _address;
    }
    /**
     * Puts name, address and list type on the first line, then memory area and comment; string
     * fields never set print as null.
     */
    public String toString()
    {
    	String result = "";
    	result = "List Name : " + name + ", Address : " + address + ", List type : " + listType + "\n";
    	result = result.concat("Memory Area : " + memoryArea + "\n");
    	result = result.concat("Comment : " + comment + "\n");
    	return result;
    }
}
