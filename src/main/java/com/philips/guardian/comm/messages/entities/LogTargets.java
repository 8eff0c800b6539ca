/*
 * Names three log destinations; the constants carry no extra values or behaviour.
 */
package com.philips.guardian.comm.messages.entities;

public enum LogTargets {
   VisicaAudit,
   VisicaPerformance,
   WorkbookOpenedAuditLog,
}
