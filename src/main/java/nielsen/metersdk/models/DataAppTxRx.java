/*
 * Serializable holder for one app's network traffic on one interface. It carries identity fields
 * (names, uid, foreground flag, tag, cycle and date), total rx and tx byte counts, and rx and tx
 * splits for UDP, TCP and other traffic. All of these are public fields with matching getters and
 * setters, and isUsage tells whether any counter is positive.
 */
package nielsen.metersdk.models;

import java.io.Serializable;

public class DataAppTxRx implements Serializable {
    public String iface;
    public int uid;
    /**
     * Kept as an int flag; getSet and setSet read and write this field.
     */
    public int isForeground;
    public long tag;
    public long rxBytes;
    public long txBytes;

    public long txUDPBytes;
    public long rxUDPBytes;
    public long txTCPBytes;
    public long rxTCPBytes;
    public long txOTHERBytes;
    public long rxOTHERBytes;

    public int idX;
    public String appName;
    public String packageName;
    public String cycle;
    public String hse_time;
    public int day;
    public int month;
    public int year;

    public DataAppTxRx() {

    }

    /**
     * Stores the names, cycle, interface, uid, foreground flag, tag and the total counts rxB and
     * txB.
     */
    public DataAppTxRx(String aName ,String pName,String c, String iface, int i, int s, int tag, long rxB, long rxUDP, long txB, long txUDP, long txTCP) {
        appName = aName;
        packageName = pName;
        cycle = c;
        this.iface = iface;
        uid = i;
        isForeground = s;
        this.tag = tag;
        rxBytes = rxB;
        txBytes = txB;
    }

    /**
     * Copies the names, interface, uid, foreground flag, tag and all eight byte counters from tmp
     * field by field; tmp must be non-null.
     */
    public DataAppTxRx(DataAppTxRx tmp){
        this.appName = tmp.appName;
        this.packageName = tmp.packageName;
        this.iface = tmp.iface;
        this.uid = tmp.uid;
        this.isForeground = tmp.isForeground;
        this.tag = tmp.tag;
        this.rxBytes = tmp.rxBytes;
        this.txBytes = tmp.txBytes;
        this.rxUDPBytes = tmp.rxUDPBytes;
        this.txUDPBytes = tmp.txUDPBytes;
        this.rxTCPBytes = tmp.rxTCPBytes;
        this.txTCPBytes = tmp.txTCPBytes;
        this.rxOTHERBytes = tmp.rxOTHERBytes;
        this.txOTHERBytes = tmp.txOTHERBytes;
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

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getSet() {
        return isForeground;
    }

    public void setSet(int set) {
        isForeground = set;
    }

    public long getTag() {
        return tag;
    }

    /**
     * Takes an int although tag is a long, so the value is widened. A tag outside the int range
     * can only be set through the public field.
     */
    public void setTag(int tag) {
        this.tag = tag;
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

    public String getAppName() {return appName;}
    public void setAppName(String s){appName = s;}

    public String getPackageName() {return packageName;}
    public void setPackageName(String p){packageName = p;}

    public String getCycle() {return cycle;}
    public void setCycle(String c){cycle = c;}

    public int getDay() {return day;}
    public void setDay(int p){day = p;}

    public int getMonth() {return month;}
    public void setMonth(int p){month = p;}

    public int getYear() {return year;}
    public void setYear(int p){year = p;}

    public String getHse_time() {return hse_time;}
    public void setHse_time(String p){hse_time = p;}
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("iface=").append(iface);
        builder.append(" uid=").append(uid);
        builder.append(" set=").append(isForeground);
        builder.append(" rxBytes=").append((rxBytes));
        builder.append(" txBytes=").append((txBytes));
        return builder.toString();
    }

    /**
     * True when any of the eight counters is above zero, so rxBytes=0 with txUDPBytes=3 gives
     * true. When every counter is zero or negative, the entry counts as having no usage.
     */
    public boolean isUsage() {
        if (rxBytes > 0 || rxOTHERBytes > 0 || rxTCPBytes > 0 || rxUDPBytes > 0
                || txBytes > 0 || txOTHERBytes > 0 || txTCPBytes > 0 || txUDPBytes > 0)
            return true;
        else
            return false;
    }
}
