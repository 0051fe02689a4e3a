// Stand-in for the school's Microsoft SQL Server, which can't run here: a JDBC driver for the URL
// jdbc:standin:NAME that hands the app's T-SQL, unchanged in the app, on to the in-memory H2 database
// NAME in its MSSQLServer mode. It loads the app's schema (cashless.sql) once per database, then the
// data script that the system property cashless.data names, if any, and rewrites only what H2 can't
// take: linked-server and database prefixes, exec, CONVERT(varchar, d, 105), AS 'alias',
// select Name=1, IF/ELSE batches and several statements in one call. Its two stored procedures record
// the mail they would send in MAILS instead of sending it.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

public class SqlServerDriver implements Driver {
    static final String PREFIX = "jdbc:standin:";
    private static final Set<String> LOADED = new HashSet<>();
    /** The mails that the stored procedures would have sent: {to, subject, body}. */
    public static final List<String[]> MAILS = new CopyOnWriteArrayList<>();

    static {
        try {
            DriverManager.registerDriver(new SqlServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String name = url.substring(PREFIX.length());
        Connection h2 = new org.h2.Driver().connect("jdbc:h2:mem:" + name + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE"
                + ";CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=LIMIT;DB_CLOSE_DELAY=-1", new Properties());
        synchronized (LOADED) {
            if (LOADED.add(name)) {
                try (Statement st = h2.createStatement()) {
                    st.execute("RUNSCRIPT FROM 'classpath:/cashless.sql'");
                    st.execute("CREATE ALIAS sp_SendMailTPIN FOR 'standin.SqlServerDriver.sendMailTPIN'");
                    st.execute("CREATE ALIAS sp_SendMailBooking FOR 'standin.SqlServerDriver.sendMailBooking'");
                    String data = System.getProperty("cashless.data");
                    if (data != null) {
                        st.execute("RUNSCRIPT FROM '" + data.replace("'", "''") + "'");
                    }
                }
            }
        }
        return (Connection) Proxy.newProxyInstance(SqlServerDriver.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "prepareStatement":
                            return statement(h2, PreparedStatement.class, (String) args[0]);
                        case "createStatement":
                            return statement(h2, Statement.class, null);
                        default:
                            return forward(method, h2, args);
                    }
                });
    }

    /** A statement that keeps its parameters and runs its batch on execute. */
    private static Object statement(Connection h2, Class<?> type, String prepared) {
        Map<Integer, Object> params = new HashMap<>();
        return Proxy.newProxyInstance(SqlServerDriver.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.startsWith("set") && args != null && args.length == 2 && args[0] instanceof Integer) {
                params.put((Integer) args[0], args[1]);
                return null;
            }
            if (name.equals("close")) {
                return null;
            }
            if (!name.startsWith("execute")) {
                throw new SQLFeatureNotSupportedException(name);
            }
            Parser batch = new Parser(rewrite(args == null ? prepared : (String) args[0]));
            ResultSet[] first = new ResultSet[1];
            int count = run(h2, batch.block(false), params, first);
            if (name.equals("executeQuery")) {
                if (first[0] == null) {
                    throw new SQLException("The executeQuery method must return a result set.");
                }
                return first[0];
            }
            return name.equals("executeUpdate") ? (Object) count : (Object) (first[0] != null);
        });
    }

    /** Runs the statements in order: an IF runs its condition with its own parameters, then the chosen block. */
    private static int run(Connection h2, List<Stmt> stmts, Map<Integer, Object> params, ResultSet[] first) throws SQLException {
        int count = 0;
        for (Stmt s : stmts) {
            PreparedStatement ps = h2.prepareStatement(s.then == null ? s.sql : "SELECT CASE WHEN " + s.sql + " THEN 1 ELSE 0 END");
            for (int i = 0; i < s.params.size(); i++) {
                ps.setObject(i + 1, params.get(s.params.get(i)));
            }
            if (s.then != null) {
                ResultSet condition = ps.executeQuery();
                condition.next();
                count += run(h2, condition.getInt(1) == 1 ? s.then : s.otherwise, params, first);
            } else if (ps.execute()) {
                if (first[0] == null) {
                    first[0] = ps.getResultSet();
                }
            } else {
                count += ps.getUpdateCount();
            }
        }
        return count;
    }

    /** The rewrites that need no parsing. */
    static String rewrite(String sql) {
        return sql
                .replaceAll("(?i)(?:(?:\\[[^\\]]*\\]|\\w+)\\.)*(?:\\[dbo\\]|dbo)\\.", "")
                .replaceAll("(?is)^\\s*exec\\s+(\\w+)\\s*(.*?)[\\s;]*$", "CALL $1($2)")
                .replaceAll("(?i)convert\\s*\\(\\s*varchar\\s*\\(\\s*\\d+\\s*\\)\\s*,\\s*([\\w.]+)\\s*,\\s*105\\s*\\)",
                        "FORMATDATETIME($1,'dd-MM-yyyy')")
                .replaceAll("(?i)\\bas\\s+'([^']*)'", "AS \"$1\"")
                .replaceAll("(?i)\\bselect\\s+(\\w+)\\s*=\\s*(\\d+)", "SELECT $2 AS $1");
    }

    /** A statement of a batch: plain SQL, or an IF whose condition is sql, with its THEN and ELSE blocks. */
    static final class Stmt {
        String sql;
        final List<Integer> params = new ArrayList<>();
        List<Stmt> then, otherwise;
    }

    /** Splits a batch at ';' and at BEGIN/END/ELSE outside parentheses and CASE, numbering the '?' in order. */
    static final class Parser {
        private final String sql;
        private int pos, param;

        Parser(String sql) {
            this.sql = sql;
        }

        List<Stmt> block(boolean inner) {
            List<Stmt> list = new ArrayList<>();
            while (true) {
                while (pos < sql.length() && (Character.isWhitespace(sql.charAt(pos)) || sql.charAt(pos) == ';')) {
                    pos++;
                }
                String word = peek();
                if (pos >= sql.length() || inner && word.equals("end")) {
                    return list;
                }
                list.add(word.equals("if") ? parseIf() : plain());
            }
        }

        private Stmt parseIf() {
            pos += 2;
            Stmt s = new Stmt();
            s.sql = scan(s, "begin");
            s.then = body();
            s.otherwise = new ArrayList<>();
            if (peek().equals("else")) {
                pos += 4;
                s.otherwise = body();
            }
            return s;
        }

        private List<Stmt> body() {
            if (!peek().equals("begin")) {
                List<Stmt> one = new ArrayList<>();
                one.add(peek().equals("if") ? parseIf() : plain());
                return one;
            }
            pos += 5;
            List<Stmt> list = block(true);
            pos += 3;
            return list;
        }

        private Stmt plain() {
            Stmt s = new Stmt();
            s.sql = scan(s, "");
            return s;
        }

        /** The next word, lower case, after white space (which it skips). */
        private String peek() {
            while (pos < sql.length() && Character.isWhitespace(sql.charAt(pos))) {
                pos++;
            }
            int end = pos;
            while (end < sql.length() && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_')) {
                end++;
            }
            return sql.substring(pos, end).toLowerCase();
        }

        private String scan(Stmt s, String stop) {
            int start = pos, depth = 0, cases = 0;
            while (pos < sql.length()) {
                char c = sql.charAt(pos);
                if (c == '\'' || c == '"' || c == '[') {
                    pos = sql.indexOf(c == '[' ? ']' : c, pos + 1);
                } else if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                } else if (c == '?') {
                    s.params.add(++param);
                } else if (c == ';' && depth == 0) {
                    break;
                } else if (Character.isLetter(c) || c == '_') {
                    int wordStart = pos;
                    String word = peek();
                    if (word.equals("case")) {
                        cases++;
                    } else if (word.equals("end") && cases > 0) {
                        cases--;
                    } else if (depth == 0 && cases == 0 && (word.equals("end") || word.equals("else") || word.equals(stop))) {
                        pos = wordStart;
                        break;
                    }
                    pos += word.length() - 1;
                }
                pos++;
            }
            return sql.substring(start, pos);
        }
    }

    /** sp_SendMailTPIN rollno: mails the student's TPIN to the parent and answers the parent's mail. */
    public static ResultSet sendMailTPIN(Connection conn, String... args) throws SQLException {
        return mail(conn, args[0], "e-Pocket TPIN", null);
    }

    /** sp_SendMailBooking rollno, date: mails the booked date to the parent and answers the parent's mail. */
    public static ResultSet sendMailBooking(Connection conn, String... args) throws SQLException {
        return mail(conn, args[0], "Slot booked", "A slot at the fee counter is booked for " + args[1] + " for roll no " + args[0]);
    }

    private static ResultSet mail(Connection conn, String rollNo, String subject, String body) throws SQLException {
        PreparedStatement ps = conn.prepareStatement("select ParentMail, TPIN from tblStudent where RollNo = ?");
        ps.setString(1, rollNo);
        // H2 first calls the procedure only to learn its columns
        if (!conn.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
            ResultSet student = ps.executeQuery();
            if (student.next()) {
                MAILS.add(new String[]{student.getString("ParentMail"), subject,
                        body != null ? body : "Your ward's e-Pocket TPIN is " + student.getString("TPIN")});
            }
        }
        return ps.executeQuery();
    }

    private static Object forward(Method method, Object target, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getLogger("standin");
    }
}
