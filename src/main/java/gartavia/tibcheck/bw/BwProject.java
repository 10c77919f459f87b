/*
 * A plain mutable holder for a project's parsed processes and its design-time library data;
 * nothing here loads either, so callers fill both through the setters.
 */
package gartavia.tibcheck.bw;

import gartavia.tibcheck.utils.DesignTimeLibs;

import java.util.ArrayList;

/**
 * The processes of a project and its design-time libraries.
 */
public class BwProject {
	private ArrayList<BwProcess> processList = new ArrayList<BwProcess>();
	/**
	 * Null until setDesignTimeLibs is called.
	 */
	private DesignTimeLibs designTimeLibs;
	
	public ArrayList<BwProcess> getProcessList() {
		return processList;
	}
	
	public void setProcessList(ArrayList<BwProcess> processList) {
		this.processList = processList;
	}
	
	public DesignTimeLibs getDesignTimeLibs() {
		return designTimeLibs;
	}
	
	public void setDesignTimeLibs(DesignTimeLibs designTimeLibs) {
		this.designTimeLibs = designTimeLibs;
	}
}
