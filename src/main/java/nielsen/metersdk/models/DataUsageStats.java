/*
 * Carries byte counters for one network interface, split into total, UDP, TCP and other traffic in
 * each direction. It also holds a cycle label, a device time string and a day, month and year.
 * Fields are public and are also exposed through getters and setters, so both routes read and
 * write the same state.
 */
package nielsen.metersdk.models;

public class DataUsageStats {
	/**
	 * idX is not set by either constructor; callers assign it.
	 */
	public int idX;
	public long rxBytes, txBytes, txUDPBytes, rxUDPBytes, txTCPBytes, rxTCPBytes, txOTHERBytes, rxOTHERBytes;
	public String iface, cycle, deviceTime;
	public int day, month, year;

	public DataUsageStats() {
	}

	/**
	 * True when at least one of the eight counters is above zero, e.g. rxBytes 0 and txTCPBytes
	 * 512 gives true. A sample with all counters at 0, or only negative ones, reports no usage.
	 */
	public boolean isUsage() {
		return rxBytes > 0 || rxOTHERBytes > 0 || rxTCPBytes > 0 || rxUDPBytes > 0 || txBytes > 0 || txOTHERBytes > 0 || txTCPBytes > 0 || txUDPBytes > 0;
	}

	/**
	 * Copies the interface name and the eight byte counters only; idX, cycle, deviceTime, day,
	 * month and year stay at 0 or null in the copy. A null argument throws NullPointerException.
	 */
	public DataUsageStats(DataUsageStats stats) {
		this.iface = stats.iface;
		this.rxBytes = stats.rxBytes;
		this.txBytes = stats.txBytes;
		this.rxUDPBytes = stats.rxUDPBytes;
		this.txUDPBytes = stats.txUDPBytes;
		this.rxTCPBytes = stats.rxTCPBytes;
		this.txTCPBytes = stats.txTCPBytes;
		this.rxOTHERBytes = stats.rxOTHERBytes;
		this.txOTHERBytes = stats.txOTHERBytes;
	}

	/**
	 * Lists every field, including idX and the date parts, for logging.
	 */
	@Override
	public String toString() {
		return "DataUsageStats{" + "idX=" + idX + ", iface='" + iface + '\'' + ", rxBytes=" + rxBytes + ", txBytes=" + txBytes + ", txUDPBytes=" + txUDPBytes + ", rxUDPBytes=" + rxUDPBytes + ", txTCPBytes=" + txTCPBytes + ", rxTCPBytes=" + rxTCPBytes
			+ ", txOTHERBytes=" + txOTHERBytes + ", rxOTHERBytes=" + rxOTHERBytes + ", cycle='" + cycle + '\'' + ", deviceTime='" + deviceTime + '\'' + ", day=" + day + ", month=" + month + ", year=" + year + '}';
	}

	public int getIdX() {
		return idX;
	}

	public void setIdX(int idX) {
		this.idX = idX;
	}

	public String getIface() {
		return iface;
	}

	public void setIface(String iface) {
		this.iface = iface;
	}

	public long getRxBytes() {
		return rxBytes;
	}

	public void setRxBytes(long rxBytes) {
		this.rxBytes = rxBytes;
	}

	public long getTxBytes() {
		return txBytes;
	}

	public void setTxBytes(long txBytes) {
		this.txBytes = txBytes;
	}

	public long getTxUDPBytes() {
		return txUDPBytes;
	}

	public void setTxUDPBytes(long txUDPBytes) {
		this.txUDPBytes = txUDPBytes;
	}

	public long getRxUDPBytes() {
		return rxUDPBytes;
	}

	public void setRxUDPBytes(long rxUDPBytes) {
		this.rxUDPBytes = rxUDPBytes;
	}

	public long getTxTCPBytes() {
		return txTCPBytes;
	}

	public void setTxTCPBytes(long txTCPBytes) {
		this.txTCPBytes = txTCPBytes;
	}

	public long getRxTCPBytes() {
		return rxTCPBytes;
	}

	public void setRxTCPBytes(long rxTCPBytes) {
		this.rxTCPBytes = rxTCPBytes;
	}

	public long getTxOTHERBytes() {
		return txOTHERBytes;
	}

	public void setTxOTHERBytes(long txOTHERBytes) {
		this.txOTHERBytes = txOTHERBytes;
	}

	public long getRxOTHERBytes() {
		return rxOTHERBytes;
	}

	public void setRxOTHERBytes(long rxOTHERBytes) {
		this.rxOTHERBytes = rxOTHERBytes;
	}

	public String getCycle() {
		return cycle;
	}

	public void setCycle(String cycle) {
		this.cycle = cycle;
	}

	public String getDeviceTime() {
		return deviceTime;
	}

	public void setDeviceTime(String deviceTime) {
		this.deviceTime = deviceTime;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

}
