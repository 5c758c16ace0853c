/* Stand-in for the release shrinker's name of Room's pooled query: SQL with bound string arguments. */
package g1;

public final class r_2 {
    public final String sql;
    public String[] args;

    private r_2(int count, String sql) {
        this.sql = sql;
        this.args = new String[count];
    }

    public static r_2 a(int count, String sql) {
        return new r_2(count, sql);
    }

    /** Binds a value; indexes start at 1. */
    public void g(int index, String value) {
        args[index - 1] = value;
    }

    public void b() {
        args = new String[args.length];
    }
}
