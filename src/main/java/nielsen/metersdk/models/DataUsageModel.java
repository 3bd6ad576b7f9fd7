/*
 * Serializable holder for one traffic sample: transmit and receive totals, a separate gprs
 * transmit and receive pair, a start time and a row number, each read and written through plain
 * accessors.
 */
package nielsen.metersdk.models;

import java.io.Serializable;

public class DataUsageModel implements Serializable {
	
	int row;
	/**
	 * Fields are package-private, so classes in this package can bypass the setters.
	 */
	long totalValueTx, TotalValueRx, gprsValueTx, gprsValueRx, startTime;
	
	/**
	 * Sets every field to zero explicitly, the same values Java would assign by default.
	 */
	public DataUsageModel(){
		this.row = 0;
		this.totalValueTx = 0;
		this.TotalValueRx = 0;
		this.gprsValueTx = 0;
		this.gprsValueRx = 0;
		this.startTime = 0;
	}
	
	public void setRow(int row){
		this.row = row;
	}
	
	public int getRow(){
		return this.row;
	}
	
	public long getTotalValueTx() {
		return totalValueTx;
	}
	public void setTotalValueTx(long totalValueTx) {
		this.totalValueTx = totalValueTx;
	}
	public long getTotalValueRx() {
		return TotalValueRx;
	}
	public void setTotalValueRx(long totalValueRx) {
		TotalValueRx = totalValueRx;
	}
	public long getGprsValueTx() {
		return gprsValueTx;
	}
	public void setGprsValueTx(long gprsValueTx) {
		this.gprsValueTx = gprsValueTx;
	}
	public long getGprsValueRx() {
		return gprsValueRx;
	}
	public void setGprsValueRx(long gprsValueRx) {
		this.gprsValueRx = gprsValueRx;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

}
