/*
 * The two run states recorded in a transfer group's status.
 */
package cern.nxcals.ds.importer.common.model;

public enum ProcessState {
	RUNNING, STOPPED
}
