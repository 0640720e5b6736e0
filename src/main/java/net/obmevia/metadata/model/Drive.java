/*
 * Presents one drive as a single object by forwarding its accessors to two parts: a
 * StorageDriveAllocation for drive letter, pair ID and address, and a StorageHealthStatus for
 * machine ID, CPU, memory, network, space, status and time. The no-argument constructor creates
 * both parts, so the forwarding accessors work right away. The part setters swap out a whole part.
 * Drive ID is the one value written into both parts, but it is read back only from the health
 * status. Equality and hashing compare the two parts, so those parts' own equals and hashCode
 * decide when two drives match.
 */
package net.obmevia.metadata.model;

public class Drive {
    private StorageDriveAllocation driveAllocation;

    private StorageHealthStatus healthStatus;

    public Drive() {
        driveAllocation = new StorageDriveAllocation();
        healthStatus = new StorageHealthStatus();
    }

    /**
     * Replacing a part drops every value that was set earlier through the forwarding setters;
     * passing null makes the accessors that use that part throw NullPointerException.
     */
    public void setDriveAllocation(StorageDriveAllocation driveAllocation) {
        this.driveAllocation = driveAllocation;
    }

    public void setHealthStatus(StorageHealthStatus healthStatus) {
        this.healthStatus = healthStatus;
    }

    /**
     * The ID is written into both parts so the allocation and health records carry the same drive
     * key; if a part is replaced afterwards, the two copies can differ.
     */
    public void setDriveId(String driveId) {
        driveAllocation.setDriveId(driveId);
        healthStatus.setDriveId(driveId);
    }

    public String getDriveLetter() {
        return this.driveAllocation.getDriveLetter();
    }

    public void setDriveLetter(String driveLetter) {
        this.driveAllocation.setDriveLetter(driveLetter);
    }

    public String getPairId() {
        return this.driveAllocation.getPairId();
    }

    public void setPairId(String pairId) {
        this.driveAllocation.setPairId(pairId);
    }

    public String getAddress() {
        return this.driveAllocation.getAddress();
    }

    public void setAddress(String address) {
        this.driveAllocation.setAddress(address);
    }

    public String getMachineId() {
        return this.healthStatus.getMachineId();
    }

    public void setMachineId(String machineId) {
        this.healthStatus.setMachineId(machineId);
    }

    /**
     * Reads only the health-status copy of the ID, not the allocation copy.
     */
    public String getDriveId() {
        return this.healthStatus.getDriveId();
    }

    public int getCpu() {
        return healthStatus.getCpu();
    }

    public void setCpu(int cpu) {
        healthStatus.setCpu(cpu);
    }

    public int getMemory() {
        return healthStatus.getMemory();
    }

    public void setMemory(int memory) {
        healthStatus.setMemory(memory);
    }

    public int getNetwork() {
        return healthStatus.getNetwork();
    }

    public void setNetwork(int network) {
        healthStatus.setNetwork(network);
    }

    public int getSpace() {
        return healthStatus.getSpace();
    }

    public void setSpace(int space) {
        healthStatus.setSpace(space);
    }

    public int getStatus() {
        return healthStatus.getStatus();
    }

    public void setStatus(int status) {
        healthStatus.setStatus(status);
    }

    public long getTime() {
        return healthStatus.getTime();
    }

    public void setTime(long time) {
        healthStatus.setTime(time);
    }

    @Override
    public int hashCode() {
        // Combines the two parts' hashes with the usual multiplier of 31 and counts a null part as
        // 0; for example, with both parts null the result is 31 * (31 * 1 + 0) + 0 = 961, which
        // matches equals treating two such drives as equal.
        final int prime = 31;
        int result = 1;
        result =
            prime * result
                + ((driveAllocation == null) ? 0 : driveAllocation.hashCode());
        result =
            prime * result
                + ((healthStatus == null) ? 0 : healthStatus.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact runtime classes rather than using instanceof, so a subclass instance
        // never equals a plain Drive.
        if (getClass() != obj.getClass()) {
            return false;
        }
        Drive other = (Drive)obj;
        if (driveAllocation == null) {
            if (other.driveAllocation != null) {
                return false;
            }
        } else if (!driveAllocation.equals(other.driveAllocation)) {
            return false;
        }
        if (healthStatus == null) {
            if (other.healthStatus != null) {
                return false;
            }
        } else if (!healthStatus.equals(other.healthStatus)) {
            return false;
        }
        return true;
    }
}
