package velverix.context.storage;

/**
 * One row of EventDatabase: the table it belongs to, when it was stored, when the server last
 * updated it, and its data.
 */
public class EventRecord {

    long id = -1;
    private String table;
    private long time;
    private long lastUpdated;
    private String data;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
