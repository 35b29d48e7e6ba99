/*
 * Describes a bounty-hunt challenge as a type, a solution type and numbered content items, each
 * item pairing an ITEM_TYPE name with its data. The type fields hold enum names as strings and
 * default to QUESTION and FREE_FORM.
 */
package in.mpower.getactive.mapp.android.events.bountyhunter;

import java.util.HashMap;
import java.util.Map;

public class BHChallenge {

    public static enum TYPE {QUESTION};

    public static enum SOL_TYPE {FREE_FORM, YES_NO, TRUE_FALSE, MULTI_CHOICE, NUMERICAL};

    public static enum ITEM_TYPE {STRING, PIC, VIDEO};

    private long id = -1;
    private String type = TYPE.QUESTION.name();
    private String soltype = SOL_TYPE.FREE_FORM.name();
    private Map<Integer, Item> items = new HashMap<Integer, Item>();

    /**
     * Overwrites this instance in place with a fixed sample of three items keyed 0 to 2 and
     * returns it, so the caller's object changes too; type and soltype keep their current values.
     */
    public BHChallenge getDummy() {
        id = -1;
        Map<Integer, Item> items = new HashMap<Integer, Item>();
        items.put(0, new Item(BHChallenge.ITEM_TYPE.STRING, "Identify the person in the pic"));
        items.put(1, new Item(BHChallenge.ITEM_TYPE.PIC, "/dres/images/5PxMwmXLhStcLdJTUyyn3PHcc-Y"));
        items.put(2, new Item(BHChallenge.ITEM_TYPE.STRING, "Hint: He is a mythical athlete"));
        this.items = items;
        return this;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSoltype() {
        return soltype;
    }

    public Map<Integer, Item> getItems() {
        return items;
    }

    public static class Item {
        private String type = null;
        private Object data = null;

        public Item() {
        }

        public Item(BHChallenge.ITEM_TYPE type, Object data) {
            // Only the enum name is stored, matching how the outer class keeps its type fields.
            this.type = type.name();
            this.data = data;
        }

        public String getType() {
            return type;
        }

        public Object getData() {
            return data;
        }
    }
}
