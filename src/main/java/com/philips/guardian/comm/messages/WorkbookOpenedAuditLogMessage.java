/*
 * Audit log entry recording that a workbook was opened, with optional patient id, user name and
 * clinical unit id. The constructor tags each instance with the WorkbookOpenedAuditLog target, and
 * the three fields are only set, never read, through this class.
 */
package com.philips.guardian.comm.messages;

import com.philips.guardian.comm.messages.entities.LogTargets;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = WorkbookOpenedAuditLogMessage.MESSAGE_TYPE)
public class WorkbookOpenedAuditLogMessage extends LoggingMessage {

    public static final String MESSAGE_TYPE = "WorkbookOpenedAuditLogMessage";

    /**
     * Optional, so fields left null are left out of the XML.
     */
    @Element(name = "PatientId", required = false)
    protected String patientId;

    @Element(name = "UserName", required = false)
    protected String userName;

    @Element(name = "ClinicalUnitId", required = false)
    protected String clinicalUnitId;

    /**
     * Runs for instances built in code and for those built by the XML reader, so both carry this
     * target.
     */
    public WorkbookOpenedAuditLogMessage() {
        setLogTarget(LogTargets.WorkbookOpenedAuditLog);
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setClinicalUnitId(String clinicalUnitId) {
        this.clinicalUnitId = clinicalUnitId;
    }
}
