/*
 * Runs a SQL query, optionally binding one string parameter, against a data source reached through
 * JNDI, and returns the first column of the first row as a string. The singleton is created at
 * class load. Its constructor reads the naming settings from config.properties and calls init,
 * which builds the naming context that both execute methods share.
 */
package ve.com.digitel.recarga.saldo.delegator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

import ve.com.digitel.bssint.EnvironmentUtil;
import ve.com.digitel.bssint.log.BSSIntLogger;

public class DBReportDelegator {
	/**
	 * Created during class initialization, before the logger field below is assigned, since static
	 * fields initialize in textual order.
	 */
	private static DBReportDelegator instance = new DBReportDelegator(); 

	private static Logger logger = BSSIntLogger.getBSSIntLogger(DBReportDelegator.class);
	private String dataSource = null;
	private String inicialContextFactory = null;
	private String providerUrl = null;
	
//	El InitialContext se utiliza para acceder a los DataSource
	private Context initial;

	public DBReportDelegator() {
		try
        {
			// Needed because the static logger is still null while the singleton is being built,
			// so the catch below would otherwise fail.
			logger = BSSIntLogger.getBSSIntLogger(DBReportDelegator.class);
			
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
	
	
	public static DBReportDelegator getInstance()
	{
		return instance;
	}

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
	 * Reads only the first column of the first row and ignores later rows. When there are no rows,
	 * result keeps its initial value. A failure is logged and rethrown.
	 */
	public String execute(String query) throws Exception
	{
		
		DataSource ds = null;
		Connection conn = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		String result = "";
		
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
		
			
			if(rs.next())
			{
						
				// A SQL NULL in this column makes the result null rather than its initial value.
				result = rs.getString(1);
				
			}
			
			logger.info("Delegator " + DBReportDelegator.class.getSimpleName() + " executado con exito");
		}
		catch(Exception e)
		{
			logger.error("Error ocurrido en el delegador " + DBReportDelegator.class.getSimpleName(), e);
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
		
		return result;
	}
	
	
	/**
	 * Same flow as the one-argument version, but the query's first ? placeholder is bound to
	 * parameter as a string.
	 */
	public String execute(String query,String parameter) throws Exception
	{
		
		DataSource ds = null;
		Connection conn = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		String result = "";
		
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
		
			
			if(rs.next())
			{
						
				result = rs.getString(1);
				
			}
			
			logger.info("Delegator " + DBReportDelegator.class.getSimpleName() + " executado con exito");
		}
		catch(Exception e)
		{
			logger.error("Error ocurrido en el delegador " + DBReportDelegator.class.getSimpleName(), e);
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
		
		return result;
	}
}
