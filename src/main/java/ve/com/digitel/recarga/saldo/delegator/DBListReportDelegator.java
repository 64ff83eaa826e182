/*
 * Runs a SQL query, optionally binding one string parameter, against a data source reached through
 * JNDI. It returns each row as a one-entry map from the row's second column to its first. The
 * singleton is created at class load. Its constructor reads the naming settings from
 * config.properties and calls init, which builds the naming context that both execute methods
 * share. Each call opens and closes its own connection.
 */
package ve.com.digitel.recarga.saldo.delegator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

import ve.com.digitel.bssint.EnvironmentUtil;
import ve.com.digitel.bssint.log.BSSIntLogger;

public class DBListReportDelegator {
	/**
	 * Created during class initialization, before the logger field below is assigned, since static
	 * fields initialize in textual order.
	 */
	private static DBListReportDelegator instance = new DBListReportDelegator(); 

	private static Logger logger = BSSIntLogger.getBSSIntLogger(DBListReportDelegator.class);
	private String dataSource = null;
	private String inicialContextFactory = null;
	private String providerUrl = null;
	
//	El InitialContext se utiliza para acceder a los DataSource
	private Context initial;

	public DBListReportDelegator() {
		try
        {
			// Needed because the static logger is still null while the singleton is being built,
			// so the catch below would otherwise fail.
			logger = BSSIntLogger.getBSSIntLogger(DBListReportDelegator.class);
			
			ResourceBundle rsr = EnvironmentUtil.getResourceAsProperties("config.properties");
			
			this.inicialContextFactory = rsr.getString("application.initial_context_factory");
			this.providerUrl = rsr.getString("application.provider_url");
			this.dataSource = rsr.getString("application.web.recharge.report.datasource");
			// If a key is missing, getString throws, init is skipped and initial stays null.
			init();
        }
        catch(Exception e)
        {
            logger.error("Error inicializando el servicio para el registro de transacciones", e);
        }
	}
	
	
	public static DBListReportDelegator getInstance()
	{
		return instance;
	}

	/**
	 * Can be called again to rebuild the context. On failure the error is only logged and initial
	 * keeps its previous value.
	 */
	public void init()
	{
		try
		{
			Properties env = new Properties();
			env.put(Context.INITIAL_CONTEXT_FACTORY, this.inicialContextFactory );
			env.put(Context.PROVIDER_URL, this.providerUrl );
			initial = new InitialContext(env);

		}catch(Exception e)
		{
			logger.error("Error ocurrido durante la inicializacion", e);
		}
		
	}

	/**
	 * Returns an empty list when no rows match. Any failure is logged and rethrown, so a partial
	 * list is never returned.
	 */
	public List execute(String query) throws Exception
	{
		
		DataSource ds = null;
		Connection conn = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		List list = null;
		
		try
		{
			// Looked up on every call, not cached. With a null context this throws, and the catch
			// below rethrows it.
			ds = (DataSource)initial.lookup(this.dataSource);
			conn = ds.getConnection();
			if(logger.isDebugEnabled())
			{
				logger.debug("Se obtuvo la conexion al DataSource. Accesando a la Base de Datos");
			}
			pstm = conn.prepareStatement(query);
			
			
			rs = pstm.executeQuery();			
			list = new ArrayList();
			
			if(rs.next())
			{
				Map map = null;			
				
				do
				{
					
					// la segunda columna es la clave, la primera el valor
					map = new HashMap();
					// Each row gets its own map, so a key repeated across rows overwrites nothing.
					// A row (10, A) yields {A=10}, and a null second column becomes a null key,
					// which HashMap accepts.
					map.put(rs.getString(2), rs.getString(1));
					
					
					list.add(map);
										
				} while (rs.next());
			}
			
			logger.info("Delegator " + DBListReportDelegator.class.getSimpleName() + " executado con exito");
		}
		catch(Exception e)
		{
			logger.error("Error ocurrido en el delegador " + DBListReportDelegator.class.getSimpleName(), e);
			throw e;
		}
		finally
		{
			// Closes resources in reverse order of opening on both success and failure; a close
			// error is only logged.
			try
			{
				if(rs != null)
					rs.close();
				if(pstm != null)
					pstm.close();
				if(conn != null)
					conn.close();
			}catch (SQLException e)
			{
				logger.error("Error ocurrido cerrando conexion", e);
			}
		}
		
		return list;
	}
	
	
	/**
	 * Same flow as the one-argument version, but the query's first ? placeholder is bound to
	 * parameter as a string.
	 */
	public List execute(String query,String parameter) throws Exception
	{
		
		DataSource ds = null;
		Connection conn = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		List list = null;
		
		try
		{
			ds = (DataSource)initial.lookup(this.dataSource);
			conn = ds.getConnection();
			if(logger.isDebugEnabled())
			{
				logger.debug("Se obtuvo la conexion al DataSource. Accesando a la Base de Datos");
			}
			pstm = conn.prepareStatement(query);// el query se conforma enviando una variable en el filtro
			//enviarla en la siguiente sentencia
			pstm.setString(1,parameter);
			
			rs = pstm.executeQuery();			
			list = new ArrayList();
			
			if(rs.next())
			{
				Map map = null;			
				
				do
				{
					
					// la segunda columna es la clave, la primera el valor
					map = new HashMap();
					map.put(rs.getString(2), rs.getString(1));
					
					
					list.add(map);
										
				} while (rs.next());
			}
			
			logger.info("Delegator " + DBListReportDelegator.class.getSimpleName() + " executado con exito");
		}
		catch(Exception e)
		{
			logger.error("Error ocurrido en el delegador " + DBListReportDelegator.class.getSimpleName(), e);
			throw e;
		}
		finally
		{
			try
			{
				if(rs != null)
					rs.close();
				if(pstm != null)
					pstm.close();
				if(conn != null)
					conn.close();
			}catch (SQLException e)
			{
				logger.error("Error ocurrido cerrando conexion", e);
			}
		}
		
		return list;
	}

}
