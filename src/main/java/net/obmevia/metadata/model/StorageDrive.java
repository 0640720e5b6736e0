/*
 * Records a drive as it was registered in the system: its identity (IP, name, host, group), its
 * state, a snapshot of CPU, memory and space usage, its storage type, its OS, a remark and a
 * last-modified time. Every field except alive is final and is set through a chain of
 * constructors. The shorter constructors delegate with null for os, remark and lastModified, and
 * alive stays false unless the fifteen-argument constructor is used. The object cannot change
 * after it is built. getFreeSpaceRatio is the only derived value, and toString prints every field.
 */
package net.obmevia.metadata.model;

import java.util.Date;

// drive被注册到系统时的相关信息、初始配置
public class StorageDrive {

    private final String ip;

    private final String driveName;

    // drive所在物理节点IP地址
    private final String host;

    // 0：可用 1：维护中
    private final int state;
    /**
     * These are the values named in the state field's comment; the constructors accept any int and
     * do not check state against them.
     */
    public static final int STATE_AVAILABLE = 0;
    public static final int STATE_IN_MAINTAINING = 1;

    // tag of drive group
    private final String driveGroupId;

    private final double cpuUsage;

    private final long freeMemory;

    private final long totalMemory;

    private final long freeSpace;

    private final long totalSpace;

    // 0：标准规格
    private final Integer storageType;

    /**
     * new Integer(0) creates a separate boxed object, so comparing storageType to this constant
     * with == can be false even when both hold 0; compare them with equals.
     */
    public static final Integer STANDARD_STORAGE_TYPE = new Integer(0);

    // Windows、Linux
    private final String os;

    /**
     * These are the expected values for os, but os is null when the instance is built through the
     * two shorter constructors.
     */
    public static final String OS_WINDOWS = "Windows";
    public static final String OS_LINUX = "Linux";

    // 备注
    private final String remark;

    private final Date lastModified;

    // 当前活跃状态（true/false）
    private boolean alive;

    /**
     * Shortest form: os, remark and lastModified become null, and alive is false.
     */
    public StorageDrive(String ip, String driveName, String host,
        String driveGroupId, int state, double cpuUsage, long freeMemory,
        long totalMemory, long freeSpace, long totalSpace, Integer storageType) {
        this(ip, driveName, host, driveGroupId, state, cpuUsage, freeMemory,
            totalMemory, freeSpace, totalSpace, storageType, null, null);
    }

    public StorageDrive(String ip, String driveName, String host,
        String driveGroupId, int state, double cpuUsage, long freeMemory,
        long totalMemory, long freeSpace, long totalSpace, Integer storageType,
        String os, String remark) {
        this(ip, driveName, host, driveGroupId, state, cpuUsage, freeMemory,
            totalMemory, freeSpace, totalSpace, storageType, os, remark, null);
    }

    /**
     * Assigns every field except alive, which keeps its default of false.
     */
    public StorageDrive(String ip, String driveName, String host,
        String driveGroupId, int state, double cpuUsage, long freeMemory,
        long totalMemory, long freeSpace, long totalSpace, Integer storageType,
        String os, String remark, Date lastModified) {
        this.ip = ip;
        this.driveName = driveName;
        this.host = host;
        this.driveGroupId = driveGroupId;
        this.state = state;
        this.cpuUsage = cpuUsage;
        this.freeMemory = freeMemory;
        this.totalMemory = totalMemory;
        this.freeSpace = freeSpace;
        this.totalSpace = totalSpace;
        this.storageType = storageType;
        this.os = os;
        this.remark = remark;
        this.lastModified = lastModified;
    }

    /**
     * Repeats the assignments of the fourteen-argument constructor instead of delegating to it, so
     * a new field has to be assigned in both places.
     */
    public StorageDrive(String ip, String driveName, String host,
        String driveGroupId, int state, double cpuUsage, long freeMemory,
        long totalMemory, long freeSpace, long totalSpace, Integer storageType,
        String os, String remark, Date lastModified, boolean alive) {
        this.ip = ip;
        this.driveName = driveName;
        this.host = host;
        this.driveGroupId = driveGroupId;
        this.state = state;
        this.cpuUsage = cpuUsage;
        this.freeMemory = freeMemory;
        this.totalMemory = totalMemory;
        this.freeSpace = freeSpace;
        this.totalSpace = totalSpace;
        this.storageType = storageType;
        this.os = os;
        this.remark = remark;
        this.lastModified = lastModified;
        this.alive = alive;
    }

    /**
     * 返回磁盘剩余空间百分比
     */
    public double getFreeSpaceRatio() {
        // Divides as doubles and scales to a percentage: freeSpace 250 with totalSpace 1000 gives
        // 0.25 * 100 = 25.0. A totalSpace of 0 gives NaN when freeSpace is also 0 and Infinity
        // otherwise, and no exception is thrown.
        return (double)freeSpace / (double)totalSpace * 100;
    }

    public String getIP() {
        return ip;
    }

    public String getDriveName() {
        return driveName;
    }

    public int getState() {
        return state;
    }

    public String getDriveGroupId() {
        return driveGroupId;
    }

    public double getCpuUsage() {
        return cpuUsage;
    }

    public long getFreeMemory() {
        return freeMemory;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public long getFreeSpace() {
        return freeSpace;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getHost() {
        return host;
    }

    public String getOs() {
        return os;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getStorageType() {
        return storageType;
    }

    /**
     * Returns only the value given at construction; this class has no setter for it, so a change
     * in liveness needs a new instance.
     */
    public boolean isAlive() {
        return alive;
    }

    @Override
    public String toString() {
        // Prints each field as name=value, separated by commas, in declaration order except that
        // state comes before driveGroupId; null fields appear as the text null.
        StringBuilder buf = new StringBuilder();
        buf.append("ip=").append(ip).append(", ");
        buf.append("driveName=").append(driveName).append(", ");
        buf.append("host=").append(host).append(", ");
        buf.append("state=").append(state).append(", ");
        buf.append("driveGroupId=").append(driveGroupId).append(", ");
        buf.append("cpuUsage=").append(cpuUsage).append(", ");
        buf.append("freeMemory=").append(freeMemory).append(", ");
        buf.append("totalMemory=").append(totalMemory).append(", ");
        buf.append("freeSpace=").append(freeSpace).append(", ");
        buf.append("totalSpace=").append(totalSpace).append(", ");
        buf.append("storageType=").append(storageType).append(", ");
        buf.append("os=").append(os).append(", ");
        buf.append("remark=").append(remark).append(", ");
        buf.append("lastModified=").append(lastModified).append(", ");
        buf.append("alive=").append(alive);
        return buf.toString();
    }
}
