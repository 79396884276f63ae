/*
 * Sets up the spatial web services when the web application starts, and releases GDAL's driver
 * manager when it stops. contextInitialized first picks a JDBCExtensionInterface implementation
 * from the server info string and hands it to JDBCAdapter. It then decides where the CSW, WFS and
 * WCS Config classes find their files: beside the deployed application, or under the directory
 * named by the "sdows" system property, which it fills with conf and log subdirectories and
 * template files. Only after those paths are set does it load each configuration. The three nested
 * classes adapt Oracle JDBC access to WebLogic, GlassFish and Tomcat data sources and connection
 * wrappers.
 */
package oracle.spatial.ws.common;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import oracle.jdbc.OracleConnection;
import oracle.spatial.csw202.Config;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.JDBCAdapter;
import oracle.spatial.util.JDBCExtensionInterface;
import oracle.spatial.wfs.WFSUtil;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import oracle.xdb.XMLType;

import org.gdal.gdal.gdal;

import weblogic.jdbc.common.internal.RmiDataSource;
import weblogic.jdbc.extensions.WLConnection;
import weblogic.jdbc.vendor.oracle.OracleStruct;

public class WSContextListener implements ServletContextListener
{

    /**
     * Shared with the nested JDBC adapters, which log naming and connection problems through it.
     */
    public static final Logger logger = Logger.getLogger(WSContextListener.class.getName());

    /**
     * Copies defConfPath+parameter to confPath+parameter only when the target does not exist, so a
     * file already edited under the sdows directory is never overwritten. Both paths are joined by
     * plain string concatenation, so each prefix must end with a separator. A missing template
     * makes Files.copy throw an IOException.
     */
    private void copyTemplateFile(String parameter, String confPath, String defConfPath) throws IOException
    {
        File resource = new File(confPath + parameter);
        if (!resource.exists())
        {
            Files.copy(new File(defConfPath + parameter).toPath(), resource.toPath());
        }
    }

    @Override
    public void contextInitialized(ServletContextEvent event)
    {
        ServletContext context = event.getServletContext();
        String servletContainerInfo = context.getServerInfo();
        // Done first, so JDBCAdapter is set up before any Config class is loaded below.
        discoverContainer(servletContainerInfo);

        String sdows = System.getProperty("sdows");
        // Falls back to the deployed application's real path when the property is unset, blank, or
        // not an existing directory; a property naming a regular file also takes this branch.
        if (WFSUtil.isEmpty(sdows) || !new File(sdows).isDirectory())
        {
            String contextPath = context.getRealPath("/");
            Config.setContextPath(contextPath);
            oracle.spatial.wfs.Config.setContextPath(contextPath);
            oracle.spatial.wcs.Config.setWorkingDirectory(contextPath);
        }
        else
        {
            File conf = new File(sdows + File.separator + "conf");
            if (!conf.exists())
            {
                // A failed mkdirs is only logged and startup continues; the template copies below
                // then fail with an IOException, which is logged as well.
                if (!conf.mkdirs())
                    logger.log(Level.SEVERE, "config directory not found and imposible to create");
            }
            // Derives the template directory from where this class was loaded. For a
            // class-directory URL ending in WEB-INF/classes/oracle/spatial/ws/common/, dropping
            // the scheme and making four cuts at '/' leaves .../WEB-INF/classes/oracle. The next
            // two cuts leave .../WEB-INF/, and appending conf/ gives .../WEB-INF/conf/.
            try
            {
                //copy templates to conf/ path
                String source = WSContextListener.class.getResource(".").toString();
                source = source.substring(source.indexOf(':') + 1);
                // For a jar URL, the part from '!' on is the path inside the jar, so cutting there
                // leaves the jar's own path. The two cuts below then remove the jar file name and
                // the directory holding it.
                if (source.indexOf("!") != -1)//running from a jar
                    source = source.substring(0, source.indexOf("!"));
                else
                {
                    //this class is inside classes/oracle/spatial/ws/common 
                    //so go up another four times to be at the context's root path
                    for (int i = 0; i < 4; i++)
                        source = source.substring(0, source.lastIndexOf('/'));
                }
                source = source.substring(0, source.lastIndexOf('/'));//remove WEB-INF/lib or similar
                source = source.substring(0, source.lastIndexOf('/') + 1);//remove OracleSW or similar
                //this is the context path of our application
                source = source + "conf" + '/';

                // One try block covers every copy, so the first failure skips the remaining
                // templates, while files already copied stay in place.
                String configPath = sdows + File.separator + "conf" + File.separator;
                copyTemplateFile("WFSConfig.xml.bk", configPath, source);
                copyTemplateFile("WCSConfig.xml.bk", configPath, source);
                copyTemplateFile("CSWConfig.xml.bk", configPath, source);
                copyTemplateFile("capabilitiesTemplate1.0.0.xml", configPath, source);
                copyTemplateFile("capabilitiesTemplate1.1.0.xml", configPath, source);
                copyTemplateFile("capabilitiesTemplate1.1.0.xml", configPath, source);
                copyTemplateFile("wfsconfig.xsd", configPath, source);
                copyTemplateFile("wcsconfig.xsd", configPath, source);
                copyTemplateFile("cswconfig.xsd", configPath, source);
                copyTemplateFile("ows-1.0.0.xsd", configPath, source);
                copyTemplateFile("xlinks.xsd", configPath, source);
            }
            catch (IOException ex)
            {
                logger.log(Level.SEVERE, "could not create configuration files", ex);
            }
            File log = new File(sdows + File.separator + "log");
            if (!log.exists())
            {
                // As with conf, a log directory that cannot be created is only reported, and
                // startup goes on.
                if (!log.mkdirs())
                    logger.log(Level.SEVERE, "log directory not found and imposible to create");
            }

            //Config initialization:
            Config.setContextPath(sdows);
            // Each service gets sdows as its root, with conf and log given as subpaths carrying
            // leading and trailing separators, matching the directories created above. WCS takes
            // its root through setWorkingDirectory instead of setContextPath.
            Config.setFilePath(File.separator + "conf" + File.separator);
            Config.setLogDirectory(File.separator + "log" + File.separator);

            oracle.spatial.wfs.Config.setContextPath(sdows);
            oracle.spatial.wfs.Config.setConfigFilePath(File.separator + "conf" + File.separator);
            oracle.spatial.wfs.Config.setLogDirectory(File.separator + "log" + File.separator);

            oracle.spatial.wcs.Config.setWorkingDirectory(sdows);
            oracle.spatial.wcs.Config.setFilePath(File.separator + "conf" + File.separator);
            oracle.spatial.wcs.Config.setLogDirectory(File.separator + "log" + File.separator);
        }

        // Loading follows the path setters in both branches, so each Config loads with the
        // directories chosen above.
        Config.loadConfiguration();
        oracle.spatial.wfs.Config.loadConfiguration();
        oracle.spatial.wcs.Config.loadConfiguration();
    }

    @Override
    public void contextDestroyed(ServletContextEvent event)
    {
        // Throwable is caught so that any failure of the native GDAL call, Errors included, cannot
        // disturb application shutdown.
        try
        {
            gdal.GDALDestroyDriverManager();
        }
        catch (Throwable t)
        {
        }
    }

    /**
     * Matches case-sensitive substrings in the order WebLogic, GlassFish, Tomcat, so the first
     * name found wins. An unrecognized server still reaches JDBCAdapter.initialize, with null. A
     * null info string returns before JDBCAdapter is touched.
     */
    private void discoverContainer(String info)
    {
        if (info == null)
        {
            logger.log(Level.SEVERE, "Couldn't determine continer implementation");
            return;
        }
        JDBCExtensionInterface jdbcei = null;
        logger.finest("Container is: " + info);
        if (info.contains("WebLogic"))
        {
            jdbcei = WeblogicJDBCExtension.INSTANCE;
        }
        else if (info.contains("GlassFish"))
        {
            jdbcei = GlassfishJDBCExtension.INSTANCE;
        }
        else if (info.contains("Tomcat"))
        {
            jdbcei = TomcatJDBCExtension.INSTANCE;
        }
        JDBCAdapter.initialize(jdbcei);
    }

    /**
     * WebLogic adapter: connections are cast directly, statement caches are cleared through
     * WLConnection, and data sources are matched by pool name. The array, attribute and XMLType
     * methods throw UnsupportedOperationException with messages naming the standard JDBC call to
     * use instead.
     */
    private static class WeblogicJDBCExtension implements JDBCExtensionInterface
    {

        private static WeblogicJDBCExtension INSTANCE = new WeblogicJDBCExtension();
        /**
         * Created once when the class initializes and shared by every getDataSource call; if
         * creation fails it stays null.
         */
        private static Context ic = null;

        static
        {
            try
            {
                ic = new InitialContext();
            }
            catch (NamingException ex)
            {
                logger.log(Level.SEVERE, "could not create initial context", ex);
            }
        }

        /**
         * Casts instead of unwrapping, so the given connection must itself implement
         * OracleConnection, or a ClassCastException follows.
         */
        public OracleConnection getOracleConnection(Connection nativeConnection)
        {
            if (nativeConnection == null)
            {
                throw new IllegalArgumentException();
            }
            return (OracleConnection) (nativeConnection);
        }

        @Override
        public void clearStatementCache(Connection nativeConnection) throws SQLException
        {
            ((WLConnection) nativeConnection).clearStatementCache();
        }

        /**
         * All three adapters build the geometry the same way, so the object must implement
         * java.sql.Struct.
         */
        @Override
        public JGeometry getJGeometry(Object wlstruct) throws SQLException
        {
            return JGeometry.loadJS((Struct) wlstruct);
        }

        @Override
        public Datum[] getOracleAttributes(Object wl_java_sql_struct) throws SQLException
        {
            throw new UnsupportedOperationException("Use java.sql.Struct.getAttributes();");
        }

        @Override
        public StructDescriptor getStructDescriptor(Object wl_java_sql_struct) throws SQLException
        {
            if (wl_java_sql_struct == null)
            {
                throw new IllegalArgumentException();
            }
            // Requires WebLogic's OracleStruct; null is rejected before the cast.
            return ((OracleStruct) wl_java_sql_struct).getDescriptor();
        }

        @Override
        public Datum[] getOracleArray(Object wl_java_sql_Array) throws SQLException
        {
            throw new UnsupportedOperationException("Use java.sql.Array array = resultSet.getArray(...);");
        }

        @Override
        public ArrayDescriptor getArrayDescriptor(Object wl_java_sql_Array) throws SQLException
        {
            throw new UnsupportedOperationException("Use OracleConnection.createOracleArray(...);");
        }

        @Override
        public void closeOracleConnection(OracleConnection oraConnection) throws SQLException
        {
            if (oraConnection == null)
            {
                return;
            }
            oraConnection.close();
        }

        /**
         * Resolves the names in order, filling ret at the same index. One leading '/' is dropped,
         * then every binding under "jdbc" is looked up, and the first RmiDataSource whose
         * getPoolName, called by reflection, equals the name is taken. An empty name fails at
         * charAt(0) with StringIndexOutOfBoundsException.
         */
        @Override
        public DataSource[] getDataSource(String... names)
        {
            DataSource ret[] = new DataSource[names.length];
            int k = 0;
            try
            {
                for (String name : names)
                {
                    boolean found = false;
                    if (name.charAt(0) == '/')
                    {
                        name = name.substring(1);
                    }
                    // The jdbc context is listed again for each requested name, so every name
                    // costs one lookup per binding.
                    NamingEnumeration<NameClassPair> enumeration = ic.list("jdbc");
                    Object obj;
                    while (enumeration.hasMore())
                    {
                        NameClassPair classPair = enumeration.next();
                        obj = ic.lookup("jdbc/" + classPair.getName());
                        // match WebLogic data sources by their pool name
                        if (obj instanceof RmiDataSource && name.equals(obj.getClass().getMethod("getPoolName").invoke(obj)))
                        {
                            ret[k] = (DataSource) obj;
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        // With no pool name matching, the stripped name itself is looked up; a
                        // binding that is not a DataSource throws ClassCastException, which none
                        // of the catches below handles.
                        ret[k] = (DataSource) ic.lookup(name);
                    }
                    // k is the index of the name being resolved, which lets the catches report
                    // which name failed.
                    k++;
                }
            }
            catch (NamingException certainLuck)
            {
                // Every naming or reflection failure, including one raised while probing an
                // unrelated binding, is reported as the current name not being found.
                throw new IllegalStateException("DataSource " + names[k] + " not found");
            }
            catch (NoSuchMethodException ex)
            {
                throw new IllegalStateException("DataSource " + names[k] + " not found");
            }
            catch (SecurityException ex)
            {
                throw new IllegalStateException("DataSource " + names[k] + " not found");
            }
            catch (IllegalAccessException ex)
            {
                throw new IllegalStateException("DataSource " + names[k] + " not found");
            }
            catch (IllegalArgumentException ex)
            {
                throw new IllegalStateException("DataSource " + names[k] + " not found");
            }
            catch (InvocationTargetException ex)
            {
                throw new IllegalStateException("DataSource " + names[k] + " not found");
            }
            return ret;
        }

        @Override
        public XMLType getXMLType(Object xmlobject) throws SQLException
        {
            throw new UnsupportedOperationException("use SQLXML newXML = resultSet.getSQLXML(columnNumber);");
        }
    }

    /**
     * GlassFish adapter: connections are unwrapped, structs are handled as oracle.sql.STRUCT, and
     * clearing the statement cache does nothing.
     */
    private static class GlassfishJDBCExtension implements JDBCExtensionInterface
    {

        private static GlassfishJDBCExtension INSTANCE = new GlassfishJDBCExtension();

        @Override
        public OracleConnection getOracleConnection(Connection nativeConnection) throws SQLException
        {
            if (nativeConnection == null)
            {
                throw new IllegalArgumentException();
            }
            // Unlike the Tomcat adapter, the wrapper is not remembered, so closeOracleConnection
            // closes the unwrapped connection itself.
            return nativeConnection.unwrap(OracleConnection.class);

        }

        @Override
        public void clearStatementCache(Connection nativeConnection) throws SQLException
        {
            //not implemented
        }

        @Override
        public JGeometry getJGeometry(Object wlstruct) throws SQLException
        {
            return JGeometry.loadJS((Struct) wlstruct);
        }

        @Override
        public Datum[] getOracleAttributes(Object wl_java_sql_struct) throws SQLException
        {
            // The object must be an oracle.sql.STRUCT, or the cast throws ClassCastException.
            return ((STRUCT) wl_java_sql_struct).getOracleAttributes();
        }

        @Override
        public StructDescriptor getStructDescriptor(Object wl_java_sql_struct) throws SQLException
        {
            return ((STRUCT) wl_java_sql_struct).getDescriptor();
        }

        @Override
        public Datum[] getOracleArray(Object wl_java_sql_Array) throws SQLException
        {
            throw new UnsupportedOperationException("Use java.sql.Array array = resultSet.getArray(...);");
        }

        @Override
        public ArrayDescriptor getArrayDescriptor(Object wl_java_sql_Array) throws SQLException
        {
            throw new UnsupportedOperationException("Use OracleConnection.createOracleArray(...);");
        }

        @Override
        public void closeOracleConnection(OracleConnection oraConnection) throws SQLException
        {
            if (oraConnection == null)
            {
                return;
            }
            oraConnection.close();
        }

        /**
         * Uses a fresh InitialContext on each call and closes it in finally, even when a lookup
         * fails. Names are looked up exactly as given, and because the failing index is not
         * tracked, the message lists every requested name.
         */
        @Override
        public DataSource[] getDataSource(String... names)
        {
            Context ic = null;
            DataSource[] result = new DataSource[names.length];
            try
            {
                ic = new InitialContext();
                for (int i = 0; i < names.length; i++)
                {
                    result[i] = (DataSource) ic.lookup(names[i]);
                }
                return result;
            }
            catch (NamingException certainLuck)
            {
                throw new IllegalStateException("DataSource " + Arrays.toString(names) + " not found");
            }
            finally
            {
                if (ic != null)
                {
                    try
                    {
                        ic.close();
                    }
                    catch (NamingException ex)
                    {
                    }
                }
            }
        }

        @Override
        public XMLType getXMLType(Object xmlobject) throws SQLException
        {
            throw new UnsupportedOperationException("use SQLXML newXML = resultSet.getSQLXML(columnNumber);");
        }
    }

    /**
     * Tomcat adapter: the pool's wrapper connection must be the one closed, so getOracleConnection
     * records which wrapper each unwrapped OracleConnection came from, and closeOracleConnection
     * closes that wrapper.
     */
    private static class TomcatJDBCExtension implements JDBCExtensionInterface
    {

        private static TomcatJDBCExtension INSTANCE = new TomcatJDBCExtension();
        /**
         * Initial capacity 16, load factor 0.9, concurrency level 1. An entry is removed only by
         * closeOracleConnection, so a connection obtained here but never closed through it stays
         * mapped.
         */
        private static Map<OracleConnection, Connection> connMap = new ConcurrentHashMap<OracleConnection, Connection>(16, 0.9f, 1);

        @Override
        public OracleConnection getOracleConnection(Connection nativeConnection) throws SQLException
        {
            if (nativeConnection == null)
            {
                throw new IllegalArgumentException();
            }
            //needs to close the connection from original nativeConnection and 
            //not from the uwrapped conn (oracle specific)
            OracleConnection theConn = nativeConnection.unwrap(OracleConnection.class);
            // Unwrapping the same physical connection twice replaces the earlier wrapper with the
            // later one.
            connMap.put(theConn, nativeConnection);
            return theConn;
        }

        @Override
        public void closeOracleConnection(OracleConnection oraConnection) throws SQLException
        {
            if (oraConnection == null)
            {
                return;
            }
            // look up the connection to close in the connection map
            Connection nativeConnection = connMap.remove(oraConnection);
            // remove both fetches the wrapper and drops the entry, so a second close of the same
            // connection finds nothing, logs, and closes the unwrapped connection directly.
            if (nativeConnection == null)
            {
                logger.log(Level.SEVERE, "Connection not found in map {0}", oraConnection);
                // conn was not found in the map,
                // do normal close() ( should NEVER happen )
                nativeConnection = oraConnection;
            }
            // finally close the original connection
            nativeConnection.close();
        }

        @Override
        public DataSource[] getDataSource(String... names)
        {
            Context ctx = null, cts = null;
            DataSource[] result = new DataSource[names.length];
            try
            {
                ctx = new InitialContext();
                // Names are resolved relative to the java:comp/env namespace, where Tomcat exposes
                // application resources, so a name is given like "jdbc/name" without that prefix.
                cts = (Context) ctx.lookup("java:comp/env");
                for (int i = 0; i < names.length; i++)
                {
                    result[i] = (DataSource) cts.lookup(names[i]);
                }
            }
            catch (NamingException certainLuck)
            {
                // The message carries the NamingException's own text rather than the requested
                // names.
                throw new IllegalStateException("DataSource not found: " + certainLuck.getMessage());
            }
            finally
            {
                if (ctx != null)
                {
                    try
                    {
                        ctx.close();
                    }
                    catch (NamingException ex)
                    {
                        logger.log(Level.INFO, "error closing Context ", ex);
                    }
                }
            }
            return result;
        }

        @Override
        public void clearStatementCache(Connection nativeConnection) throws SQLException
        {
            //not implemented
        }

        @Override
        public JGeometry getJGeometry(Object wlstruct) throws SQLException
        {
            return JGeometry.loadJS((Struct) wlstruct);
        }

        @Override
        public Datum[] getOracleAttributes(Object wl_java_sql_struct) throws SQLException
        {
            return ((STRUCT) wl_java_sql_struct).getOracleAttributes();
        }

        @Override
        public StructDescriptor getStructDescriptor(Object wl_java_sql_struct) throws SQLException
        {
            return ((STRUCT) wl_java_sql_struct).getDescriptor();
        }

        @Override
        public Datum[] getOracleArray(Object wl_java_sql_Array) throws SQLException
        {
            throw new UnsupportedOperationException("Use java.sql.Array array = resultSet.getArray(...);");
        }

        @Override
        public ArrayDescriptor getArrayDescriptor(Object wl_java_sql_Array) throws SQLException
        {
            throw new UnsupportedOperationException("Use OracleConnection.createOracleArray(...);");
        }

        @Override
        public XMLType getXMLType(Object xmlobject) throws SQLException
        {
            throw new UnsupportedOperationException("use SQLXML newXML = resultSet.getSQLXML(columnNumber);");
        }
    }
}
