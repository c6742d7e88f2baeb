package unnamed;

/**
 * A YouTube channel: its display name and its id. Both stay null until set.
 */
public class ChannelInfo {
    private String name;
    private String id;

    public ChannelInfo() {
    }

    public ChannelInfo(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
