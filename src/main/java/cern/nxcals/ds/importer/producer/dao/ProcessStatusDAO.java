/*
 * Reads and writes one group's status record for a given process instance.
 */
package cern.nxcals.ds.importer.producer.dao;

import cern.nxcals.ds.importer.producer.model.ProcessStatus;

public interface ProcessStatusDAO {

	ProcessStatus getProcessStatus(int instanceId, int groupId);

	void updateProcessStatus(ProcessStatus processStatus);
}
