/*
 * Extends variable data with a path and two HMI flags, held as plain fields rather than additional
 * information, and appends them to the parent's display text.
 */
package heps.epics.plcparser.model.plc.data;

import java.util.logging.Logger;

public class XLSXData extends VariableData {

	private String path = null;
	/**
	 * Both flags start false; as Boolean objects they can later be set to null, which toString
	 * prints as null.
	 */
	private Boolean hmiVis = false;
	private Boolean hmiAcc = false;
	private static final Logger LOGGER = Logger.getLogger(XLSXData.class.getName());

    public void setPath(String aPath) {
        path = aPath;
    }

    public void setHmiVis(Boolean aHmiVis) {
        hmiVis = aHmiVis;
    }

    public void setHmiAcc(Boolean aHmiAcc) {
        hmiAcc = aHmiAcc;
    }

    public Boolean getHmiVis() {
        return hmiVis;
    }

    public Boolean getHmiAcc() {
        return hmiAcc;
    }

    public String getPath() {
        return path;
    }

    public String toString() {
        String result = super.toString();
        result = result.concat("Path : " + path + "\n");
        result = result.concat("HMI Visible : " + hmiVis + ", HMI Accessible :" + hmiAcc + "\n");
        return result;
    }

}
