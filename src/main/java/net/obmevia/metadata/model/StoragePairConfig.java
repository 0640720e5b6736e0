/*
 * Mutable description of a drive pair: its ID and status, a protocol, and a drive ID and a machine
 * ID for each of two numbered members. An instance is created either empty through the no-argument
 * constructor and then filled through setters, or fully populated through the seven-argument
 * constructor.
 */
package net.obmevia.metadata.model;

/**
 * drive pair的配置信息
 */
public class StoragePairConfig {

    private String pairId;

    private String protocol;

    private String machineId1;

    private String machineId2;

    private String driveId1;

    private String driveId2;

    /** drive pair状态 */
    private int pairStatus;

    /**
     * Leaves every string field null and pairStatus at 0 until the setters run.
     */
    public StoragePairConfig() {
    }

    /**
     * The parameter order differs from the field order: pair ID, status, both drive IDs, both
     * machine IDs, then protocol. The string arguments all share one type, so the compiler does
     * not catch them being swapped.
     */
    public StoragePairConfig(String pairId, int pairStatus, String driveId1,
        String driveId2, String machineId1, String machineId2, String protocol) {
        this.pairId = pairId;
        this.pairStatus = pairStatus;
        this.driveId1 = driveId1;
        this.driveId2 = driveId2;
        this.machineId1 = machineId1;
        this.machineId2 = machineId2;
        this.protocol = protocol;
    }

    public String getPairId() {
        return pairId;
    }

    public void setPairId(String pairId) {
        this.pairId = pairId;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getMachineId1() {
        return machineId1;
    }

    public void setMachineId1(String machineId1) {
        this.machineId1 = machineId1;
    }

    public String getMachineId2() {
        return machineId2;
    }

    public void setMachineId2(String machineId2) {
        this.machineId2 = machineId2;
    }

    public String getDriveId1() {
        return driveId1;
    }

    public void setDriveId1(String driveId1) {
        this.driveId1 = driveId1;
    }

    public String getDriveId2() {
        return driveId2;
    }

    public void setDriveId2(String driveId2) {
        this.driveId2 = driveId2;
    }

    public int getPairStatus() {
        return pairStatus;
    }

    public void setPairStatus(int pairStatus) {
        this.pairStatus = pairStatus;
    }
}
