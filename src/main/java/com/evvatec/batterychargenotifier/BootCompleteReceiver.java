package com.evvatec.batterychargenotifier;

/**
 * Registered for BOOT_COMPLETED: starts the foreground service and monitoring as
 * PackageManagementReceiver does for any action other than MY_PACKAGE_REPLACED. A component of its
 * own so that pref_start_at_boot can disable it without touching the upgrade receiver.
 */
public class BootCompleteReceiver extends PackageManagementReceiver {
}
