/*
 * Holds one stored entry: a row id, a name and kind fixed at construction, and an editable
 * identifier, two passwords and a hint. comparator returns case-insensitive orderings, either by
 * name alone or by kind then name, which Main passes to the adapter's sort.
 */
package soltalio.com.multipasspro;

import java.util.Comparator;

/**
 * Recipient for one service
 */
@SuppressWarnings("ConstantConditions")
class Service {

    /**
     * Matches the row id in ServiceDatabase; update and delete find the row through it.
     */
    private final int    id;
    private final String name;
    private final String kind;
    /**
     * The fields that the edit dialog can change through the setters below.
     */
    private String ident;
    private String psw1;
    private String psw2;
    private String hint;

    // Constructor
    // ---------------------------------------------------------------------------------------------
    Service(int id, String name, String kind, String ident, String psw1, String psw2, String hint) {
        this.id = id;
        this.name = name;
        this.kind = kind;
        this.ident = ident;
        this.psw1 = psw1;
        this.psw2 = psw2;
        this.hint = hint;
    }

    // This is a factory method to create a comparator used as a parameter for sort
    // ---------------------------------------------------------------------------------------------
    static Comparator<Service> comparator(final boolean sortOnKind) {
        // true orders by kind then name; false orders by name only.
        return sortOnKind ? (Service s1, Service s2) -> compareByKindThenName(s1, s2) : (Service s1, Service s2) -> compareByName(s1, s2);
    }

    // ---------------------------------------------------------------------------------------------
    private static int compareByKindThenName(Service s1, Service s2) {
        int byKind = s1.getKind().compareToIgnoreCase(s2.getKind());
        // Name breaks ties within a kind: ("bank","Zed") against ("Bank","alpha") has equal kinds
        // ignoring case, so alpha comes first.
        return (byKind != 0) ? byKind : compareByName(s1, s2);
    }

    // ---------------------------------------------------------------------------------------------
    private static int compareByName(Service s1, Service s2) {
        // compareToIgnoreCase places "apple" and "Apple" equal, so their relative order is
        // whatever the sort keeps.
        return s1.getName().compareToIgnoreCase(s2.getName());
    }

    //Getters and Setters
    // ---------------------------------------------------------------------------------------------
    String getIdent() {
        return ident;
    }

    // ---------------------------------------------------------------------------------------------
    void setIdent(String ident) {
        this.ident = ident;
    }

    // ---------------------------------------------------------------------------------------------
    String getKind() {
        return kind;
    }

    // ---------------------------------------------------------------------------------------------
    public String getName() {
        return name;
    }

    // ---------------------------------------------------------------------------------------------
    String getPsw1() {
        return psw1;
    }

    // ---------------------------------------------------------------------------------------------
    void setPsw1(String psw1) {
        this.psw1 = psw1;
    }

    // ---------------------------------------------------------------------------------------------
    String getPsw2() {
        return psw2;
    }

    // ---------------------------------------------------------------------------------------------
    void setPsw2(String psw2) {
        this.psw2 = psw2;
    }

    // ---------------------------------------------------------------------------------------------
    String getHint() {
        return hint;
    }

    // ---------------------------------------------------------------------------------------------
    void setHint(String hint) {
        this.hint = hint;
    }

    // ---------------------------------------------------------------------------------------------
    public int getId() {
        return id;
    }
}
