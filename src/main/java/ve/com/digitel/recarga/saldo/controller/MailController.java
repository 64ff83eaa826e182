/*
 * Builds and emails an HTML report of recharge activity: counts of successful and failed recharges
 * per channel, recharged amounts by channel and card category, and phones blocked by amount or
 * failure thresholds. The one shared instance reads its mail settings, one query text per metric
 * and the HTML template fragments from configuration when the class loads, and it fixes the report
 * time at that moment. execute first gathers the channel list and totals into a ReporteVO.
 * buildBody then runs further per-channel queries through the database delegators and appends
 * template fragments section by section, and the email delegator posts the result. The order of
 * appends in buildBody is the layout of the message, and every percentage goes through porcentaje,
 * which yields zero for a zero total.
 */
package ve.com.digitel.recarga.saldo.controller;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import ve.com.digitel.bssint.EnvironmentUtil;
import ve.com.digitel.bssint.log.BSSIntLogger;
import ve.com.digitel.bssint.util.Fecha;
import ve.com.digitel.bssint.util.NameSustitutionCmdAdapter;
import ve.com.digitel.recarga.saldo.delegator.DBListMontoReportDelegator;
import ve.com.digitel.recarga.saldo.delegator.DBListReportDelegator;
import ve.com.digitel.recarga.saldo.delegator.DBReportDelegator;
import ve.com.digitel.recarga.saldo.delegator.EmailDelegator;
import ve.com.digitel.recarga.saldo.vo.ReporteVO;

/**
 * Holds configuration read once by init, so every report produced by the same instance shares
 * these queries, templates and the same timestamp.
 */
public class MailController {
	/**
	 * Resource names of the HTML fragments; most are loaded into substitution adapters in init,
	 * while the FIN and CATEGORIAS fragments are appended to the body as they are, with no
	 * substitution.
	 */
	private final static String REGISTRO_REPORTE_TARJETA_RECARGAS_TXT = "RegistroReporteTarjetaRecargas.txt";
	private final static String REGISTRO_REPORTE_TARJETA_RECARGAS_POR_CANAL_TXT = "RegistroReporteTarjetaRecargasPorCanal.txt";
	private final static String FIN3_REPORTE_RECARGAS_TXT = "Fin3ReporteRecargas.txt";
	private final static String FIN2_REPORTE_RECARGAS_TXT = "Fin2ReporteRecargas.txt";
	private final static String FIN_REPORTE_RECARGAS_TXT = "FinReporteRecargas.txt";
	private final static String REGISTRO_REPORTE_RECARGAS_TXT = "RegistroReporteRecargas.txt";
	private final static String REGISTRO_REPORTE_RECARGAS_CANAL_TXT = "RegistroReporteRecargasCanal.txt";
	private final static String REGISTRO_REPORTE_RECARGAS_POR_CANAL_TXT = "RegistroReporteRecargasPorCanal.txt";
	private final static String REGISTRO_REPORTE_BLOQUEOS_TXT = "RegistroBloqueos.txt";
	private final static String INICIO_REPORTE_RECARGAS_TXT = "InicioReporteRecargas.txt";
	private final static String INICIO2_REPORTE_RECARGAS_TXT = "Inicio2ReporteRecargas.txt";
	private final static String INICIO3_REPORTE_RECARGAS_TXT = "Inicio3ReporteRecargas.txt";
	private final static String CATEGORIAS_REPORTE_RECARGAS_TXT = "CategoriasReporteRecargas.txt";
	/**
	 * Static fields initialise in textual order, and the instance below runs init during class
	 * initialisation; the logger must be declared above it or init's error handler would find it
	 * still null.
	 */
	private static Logger logger = BSSIntLogger.getBSSIntLogger(MailController.class);
	private String mailHost;
	private String subject;
	private String to;
	private String from;
	/**
	 * Query texts read from config.properties and run through the report delegators in buildBody;
	 * the PorCanal and Categoria ones are run once per channel, with the channel name passed as
	 * the extra argument.
	 */
	private String Canales;
	private String RecargasExitosasTotal;
	private String RecargasExitosasGSM;
	private String RecargasFallidasGSM;
	private String RecargasFallidasTotal;
	private String RecargasExitosasTotalPorCanal;
	private String RecargasExitosasGSMPorCanal;
	private String RecargasFallidasGSMPorCanal;
	private String RecargasFallidasTotalPorCanal;
	private String MontoTotalRecargado;
	private String MontoTotalRecargadoCategoria;
	private String MontoRecargadoPorCanal;
	private String CategoriaRecargasExitosas;
	private String CategoriaRecargasFallidas;
	private String BloqueosMontoExcedido;
	private String BloqueosFallaExcedido;
	private String BloqueosMontoExcedidoPorCanal;
	private String BloqueosFallaExcedidoPorCanal;
	/**
	 * Both thresholds are read as strings, substituted into the blocking queries in place of the
	 * FAL and AMT markers, and also shown in each blocking row.
	 */
	private String failAttempts;
	private String successAmount;
	/**
	 * One template adapter per fragment, initialised once in init and reused for every row by
	 * passing it an updated or fresh context map.
	 */
	private NameSustitutionCmdAdapter inicio = new NameSustitutionCmdAdapter();
	private NameSustitutionCmdAdapter inicio2 = new NameSustitutionCmdAdapter();
	private NameSustitutionCmdAdapter inicio3 = new NameSustitutionCmdAdapter();
	private NameSustitutionCmdAdapter registro = new NameSustitutionCmdAdapter();
	private NameSustitutionCmdAdapter registroCanal = new NameSustitutionCmdAdapter();
	private NameSustitutionCmdAdapter registroPorCanal = new NameSustitutionCmdAdapter();
	private NameSustitutionCmdAdapter registroTarjeta = new NameSustitutionCmdAdapter();
	private NameSustitutionCmdAdapter registroTarjetaPorCanal = new NameSustitutionCmdAdapter();
	private NameSustitutionCmdAdapter registroBloqueos = new NameSustitutionCmdAdapter();
	private NameSustitutionCmdAdapter fin2 = new NameSustitutionCmdAdapter();
	private NameSustitutionCmdAdapter fin3 = new NameSustitutionCmdAdapter();
	private String recargasPorCanal;
	/**
	 * Captured at the end of init and never refreshed, so every execute on the same instance
	 * stamps the subject and body with the construction time.
	 */
	private Date time = null;
	/**
	 * Eager singleton created when the class initialises; if init fails partway, the fields after
	 * the failing step stay null and the failure shows up later in execute.
	 */
	private static MailController instance = new MailController();
	
	/**
	 * Constructor
	 */
	public MailController() {
		// Runs on every construction, so each directly constructed instance reloads all
		// configuration and templates and takes its own timestamp.
		init();
	}
	
	/**
	 * Obtiene el MailController
	 * @return MailController
	 */
	public static MailController getInstance(){
		return instance;
	}
	
	private void init() {
		try {
			// getString throws MissingResourceException for an absent key; the first missing key
			// stops every assignment after it and lands in the catch below.
			ResourceBundle rsr = EnvironmentUtil.getResourceAsProperties("config.properties");
			this.mailHost = rsr.getString("application.web.recharge.report.mailHost");
			this.subject = rsr.getString("application.web.recharge.report.subject");
			this.to = rsr.getString("application.web.recharge.report.to");
			this.from = rsr.getString("application.web.recharge.report.from");
			this.Canales = rsr.getString("application.web.recharge.report.query.Canales");
			this.RecargasExitosasTotal = rsr.getString("application.web.recharge.report.query.RecargasExitosasTotal");
			this.RecargasExitosasGSM = rsr.getString("application.web.recharge.report.query.RecargasExitosasGSM");
			this.RecargasFallidasGSM = rsr.getString("application.web.recharge.report.query.RecargasFallidasGSM");
			this.RecargasFallidasTotal = rsr.getString("application.web.recharge.report.query.RecargasFallidasTotal");
			this.RecargasExitosasTotalPorCanal = rsr.getString("application.web.recharge.report.query.RecargasExitosasTotalPorCanal");
			this.RecargasExitosasGSMPorCanal = rsr.getString("application.web.recharge.report.query.RecargasExitosasGSMPorCanal");
			this.RecargasFallidasGSMPorCanal = rsr.getString("application.web.recharge.report.query.RecargasFallidasGSMPorCanal");
			this.RecargasFallidasTotalPorCanal = rsr.getString("application.web.recharge.report.query.RecargasFallidasTotalPorCanal");
			this.MontoTotalRecargado = rsr.getString("application.web.recharge.report.query.MontoTotalRecargado");
			this.MontoTotalRecargadoCategoria = rsr.getString("application.web.recharge.report.query.MontoTotalRecargadoCategoria");
			this.MontoRecargadoPorCanal = rsr.getString("application.web.recharge.report.query.MontoRecargadoPorCanal");
			this.CategoriaRecargasExitosas = rsr.getString("application.web.recharge.report.query.CategoriaRecargasExitosas");
			this.CategoriaRecargasFallidas = rsr.getString("application.web.recharge.report.query.CategoriaRecargasFallidas");
			this.BloqueosMontoExcedido = rsr.getString("application.web.recharge.report.query.BloqueosMontoExcedido");
			this.BloqueosFallaExcedido = rsr.getString("application.web.recharge.report.query.BloqueosFallaExcedido");
			this.BloqueosMontoExcedidoPorCanal = rsr.getString("application.web.recharge.report.query.BloqueosMontoExcedidoPorCanal");
			this.BloqueosFallaExcedidoPorCanal = rsr.getString("application.web.recharge.report.query.BloqueosFallaExcedidoPorCanal");
			this.recargasPorCanal = rsr.getString("application.web.recharge.report.query.RecargasPorCanal");
			this.failAttempts = rsr.getString("application.web.recharge.report.failattempts");
			this.successAmount = rsr.getString("application.web.recharge.report.successamount");
			this.inicio.init(EnvironmentUtil.getStringResource(INICIO_REPORTE_RECARGAS_TXT));
			this.inicio2.init(EnvironmentUtil.getStringResource(INICIO2_REPORTE_RECARGAS_TXT));
			this.inicio3.init(EnvironmentUtil.getStringResource(INICIO3_REPORTE_RECARGAS_TXT));
			this.registro.init(EnvironmentUtil.getStringResource(REGISTRO_REPORTE_RECARGAS_TXT));
			this.registroCanal.init(EnvironmentUtil.getStringResource(REGISTRO_REPORTE_RECARGAS_CANAL_TXT));
			this.registroPorCanal.init(EnvironmentUtil.getStringResource(REGISTRO_REPORTE_RECARGAS_POR_CANAL_TXT));
			this.registroTarjeta.init(EnvironmentUtil.getStringResource(REGISTRO_REPORTE_TARJETA_RECARGAS_TXT));
			this.registroTarjetaPorCanal.init(EnvironmentUtil.getStringResource(REGISTRO_REPORTE_TARJETA_RECARGAS_POR_CANAL_TXT));
			this.registroBloqueos.init(EnvironmentUtil.getStringResource(REGISTRO_REPORTE_BLOQUEOS_TXT));
			this.fin2.init(EnvironmentUtil.getStringResource(FIN2_REPORTE_RECARGAS_TXT));
			this.fin3.init(EnvironmentUtil.getStringResource(FIN3_REPORTE_RECARGAS_TXT));
			// Only reached when every key and fragment loaded, so a failed init leaves time null.
			this.time = Calendar.getInstance().getTime();
		} catch (Exception e) {
			// The error is only logged, never rethrown, so class initialisation and getInstance
			// still succeed after a configuration failure.
			this.logger.error("Error ocurrido durante la generacion del reporte de Recargas Web", e);
		}
	}
	
	/**
	 * Ejecuta MailController
	 * @throws Exception
	 */
	public void execute() throws Exception {
		try {
			this.logger.info("Inicio de generacion de reporte de Recargas Web");

			// Data, then body, then sending: an exception in either of the first two steps means
			// no mail is sent.
			ReporteVO rVO = createReporteVO();
			this.logger.info("ReporteVO creado con exito, se procedera a crear el text/html");

			String body = buildBody(rVO);
			this.logger.info("Correo construido con exito en formato html");

			// The subject becomes the configured subject, a space, the date as dd/MM/yyyy, " a las
			// " and the time as HH:mm:ss, all taken from the fixed timestamp.
			EmailDelegator.getInstance()
					.doPost(this.subject.concat(" ").concat(Fecha.dateToString(this.time, "dd/MM/yyyy")).concat(" a las ")
							.concat(Fecha.dateToString(this.time, "HH:mm:ss")), body, this.mailHost, this.to, this.from);
			this.logger.info("Email enviado con exito");

		} catch (Exception e) {
			this.logger.error("Error ocurrido durante la generacion del reporte de Recargas Web", e);
			// Rethrown after logging so the caller, such as main, can see the failure.
			throw e;
		}
	}
	
	/**
	 * Metodo que crea el VO que contiene la informacion necesaria para generar el reporte
	 * @return La VO creada
	 * @throws Exception
	 */
	private ReporteVO createReporteVO() throws Exception {
		// Only the channel list, the overall amount and the per-channel counts are loaded here;
		// the category and amount lists are filled into the same VO later by buildBody, one
		// channel at a time.
		ReporteVO rVO = new ReporteVO();
		//Consulta los canales
		rVO.setCanales(DBListReportDelegator.getInstance().execute(this.Canales));
		// This single result may be null; buildBody replaces null with "0" before formatting it.
		rVO.setMontoTotalRecargado(DBReportDelegator.getInstance().execute(this.MontoTotalRecargado));
		//Consulta la cantidad de recargas por canal
		rVO.setRecargasPorCanal(DBListReportDelegator.getInstance().execute(this.recargasPorCanal));
		return rVO;
		
	}
	
	/**
	 * Arma el mensaje con formato html
	 * @param Objeto del VO creado con la informacion de ventas
	 * @return Cadena con el formato
	 */
	private String buildBody(ReporteVO rvo) throws Exception {
		// German formatting uses a dot for thousands and a comma for decimals, and with at most
		// two fraction digits 1234.5 prints as "1.234,5" and 33.3333 as "33,33".
		NumberFormat numberInstance = NumberFormat.getNumberInstance(Locale.GERMAN);
		numberInstance.setMaximumFractionDigits(2);
		StringBuffer reporte = new StringBuffer("");
		// This map is shared by the header and every per-channel row in the first section, so
		// fecha and hora set here stay visible to those rows.
		Map context = new HashMap();
		context.put("fecha", Fecha.dateToString(this.time,"dd/MM/yyyy"));
		context.put("hora", Fecha.dateToString(this.time,"HH:mm:ss"));
		reporte.append(this.inicio.assembly(context));
		int totalTarjeta;
		int totalExitosas;
		int totalFallidas;
		int exitoGSM = 0;
		int fallaGSM = 0;
		int totalGSM = 0;
		// Total attempts equal successes plus failures, for example 80 + 20 = 100;
		// Integer.parseInt throws on a null or non-numeric query result, which aborts the whole
		// report.
		totalTarjeta = Integer.parseInt(
		DBReportDelegator.getInstance().execute(this.RecargasExitosasTotal)) +
		Integer.parseInt(
		DBReportDelegator.getInstance().execute(this.RecargasFallidasTotal));
		totalExitosas = Integer.parseInt(
		DBReportDelegator.getInstance().execute(this.RecargasExitosasTotal));
		totalFallidas = Integer.parseInt(
		DBReportDelegator.getInstance().execute(this.RecargasFallidasTotal));
		double porcentajeTotalGSM = 0;
		double porcentajeTotalTar = 0;
		// A first pass over the channels adds up totalGSM before any row is written, because each
		// row's share needs the grand total in advance.
		for (int i = 0; i < rvo.getCanales().size(); i++) {
			Iterator it = ((Map) rvo.getCanales().get(i)).entrySet().iterator();
			// Only the first entry of each channel map is read, and its key is the channel name
			// passed to the per-channel queries.
			Map.Entry e = (Map.Entry) it.next();
			exitoGSM = Integer.parseInt(
			DBReportDelegator.getInstance().execute(this.RecargasExitosasGSMPorCanal, ((String) e.getKey())));
			fallaGSM = Integer.parseInt(
			DBReportDelegator.getInstance().execute(this.RecargasFallidasGSMPorCanal, ((String) e.getKey())));
			totalGSM = totalGSM + exitoGSM + fallaGSM;
		}
		for (int i = 0; i < rvo.getCanales().size(); i++) {
			Iterator it = ((Map) rvo.getCanales().get(i)).entrySet().iterator();
			Map.Entry e = (Map.Entry) it.next();
			exitoGSM = Integer.parseInt(
			DBReportDelegator.getInstance().execute(this.RecargasExitosasGSMPorCanal, ((String) e.getKey())));
			int exitoTarjeta = Integer.parseInt(
			DBReportDelegator.getInstance().execute(this.RecargasExitosasTotalPorCanal, ((String) e.getKey())));
			fallaGSM = Integer.parseInt(
			DBReportDelegator.getInstance().execute(this.RecargasFallidasGSMPorCanal, ((String) e.getKey())));
			int fallaTarjeta = Integer.parseInt(
			DBReportDelegator.getInstance().execute(this.RecargasFallidasTotalPorCanal, ((String) e.getKey())));
			// The same map is updated for every channel, so each call to the template below sees
			// the current channel's values over the previous ones.
			context.put("TotalPorCanal", 
			new StringBuffer().append("Cantidad total de recargas por ").append(e.getKey()).toString());
			context.put("SubtotalGSM", numberInstance.format(exitoGSM + fallaGSM));
			context.put("SubtotalTarjeta", numberInstance.format(exitoTarjeta + fallaTarjeta));
			// Channel share of all attempts, for example 30 of a totalTarjeta of 100 gives 30.
			context.put("PorcentajeSubtotalTar", 
			numberInstance.format(porcentaje(exitoTarjeta + fallaTarjeta, totalTarjeta)));
			porcentajeTotalGSM = porcentajeTotalGSM + porcentaje(exitoGSM + fallaGSM, totalGSM);
			porcentajeTotalTar = porcentajeTotalTar + porcentaje(exitoTarjeta + fallaTarjeta, totalTarjeta);
			context.put("ExitoPorCanal", "Cantidad de recargas exitosas");
			context.put("ExitoGSM", numberInstance.format(exitoGSM));
			context.put("ExitoTarjeta", numberInstance.format(exitoTarjeta));
			// Success and failure shares are taken within the channel, so 24 successes and 6
			// failures out of 30 give 80 and 20.
			context.put("PorcentajeExTar", 
			numberInstance.format(porcentaje(exitoTarjeta, exitoTarjeta + fallaTarjeta)));
			context.put("FallaPorCanal", "Cantidad de recargas fallidas");
			context.put("FallaGSM", numberInstance.format(fallaGSM));
			context.put("FallaTarjeta", numberInstance.format(fallaTarjeta));
			context.put("PorcentajeFaTar", 
			numberInstance.format(porcentaje(fallaTarjeta, exitoTarjeta + fallaTarjeta)));
			reporte.append(this.registroPorCanal.assembly(context));
		}
		context.put("TotalGSM", numberInstance.format(totalGSM));
		context.put("TotalTarjeta", numberInstance.format(totalTarjeta));
		// Sum of the per-channel shares, for example 30 + 70 = 100 when two channels hold all
		// attempts.
		context.put("PorcentajeTotalTar", numberInstance.format(porcentajeTotalTar));
		reporte.append(this.inicio2.assembly(context));
		// flag alternates the row colour, starting with #EEEEEE, and carries over across all
		// channels of the amount section.
		boolean flag = true;
		int totalTarjetas = 0;
		int totalExitosasPorCanal = 0;
		double porcentajeTotalC = 0;
		for (int j = 0; j < rvo.getCanales().size(); j++) {
			String montoRecargadoPorCanal = "0";
			Iterator it = ((Map) rvo.getCanales().get(j)).entrySet().iterator();
			Map.Entry e = (Map.Entry) it.next();
			totalExitosasPorCanal = Integer.parseInt(
			DBReportDelegator.getInstance().execute(this.RecargasExitosasTotalPorCanal, ((String) e.getKey())));
			// When the amount query returns null the channel amount stays "0"; otherwise the query
			// is run a second time to fetch its value.
			if(DBReportDelegator.getInstance().execute(this.MontoRecargadoPorCanal, ((String)e.getKey())) != null)
				montoRecargadoPorCanal = DBReportDelegator.getInstance().execute(this.MontoRecargadoPorCanal, ((String)e.getKey()));
			// Channels with no successful recharges get no amount row and no category rows.
			if (totalExitosasPorCanal > 0) {
				// A fresh map drops fecha, hora and the first section's keys before the amount
				// rows.
				context = new HashMap();
				context.put("Categoria", 
				new StringBuffer().append("Recargas por ").append(e.getKey()).toString());
				context.put("Tarjetas", numberInstance.format(totalExitosasPorCanal));
				context.put("Cantidad", numberInstance.format(Integer.parseInt(montoRecargadoPorCanal)));
				// Channel share of the overall recharged amount; the total query is run again for
				// each use.
				context.put("PorcentajeC", 
				numberInstance.format(porcentaje(Integer.parseInt(montoRecargadoPorCanal), 
				Integer.parseInt(
				DBReportDelegator.getInstance().execute(this.MontoTotalRecargado)))));
				porcentajeTotalC = porcentajeTotalC + porcentaje(Integer.parseInt(montoRecargadoPorCanal), 
			Integer.parseInt(
			DBReportDelegator.getInstance().execute(this.MontoTotalRecargado)));
				reporte.append(this.registroTarjetaPorCanal.assembly(context));
				// The VO field serves as scratch space and is replaced for every channel that
				// passes the check above.
				rvo.setMontoTotalRecargadoCategoria(DBListMontoReportDelegator.getInstance().execute(this.MontoTotalRecargadoCategoria, ((String) e.getKey())));
				for (int i = 0; i < rvo.getMontoTotalRecargadoCategoria().size(); i++) {
					Map map = (Map) rvo.getMontoTotalRecargadoCategoria().get(i);
					context.put("Categoria", 
					"Recargas con tarjetas de ".concat((String) map.get("TipoTarjeta")).concat(" de Bs.F. ")
					.concat((String) map.get("MontoTarjeta")));
					// Card count is MontoTotal divided by MontoTarjeta in integer arithmetic, so
					// 250 over 20 gives 12 with the remainder dropped; a zero MontoTarjeta throws
					// ArithmeticException.
					context.put("Tarjetas", 
					numberInstance.format(Integer.parseInt((String) map.get("MontoTotal")) / 
					Integer.parseInt((String) map.get("MontoTarjeta"))));
					context.put("Cantidad",
					numberInstance.format(Integer.valueOf((String) map.get("MontoTotal"))));
					// Category share of the channel's own amount, not of the overall amount.
					context.put("PorcentajeC", 
					numberInstance.format(porcentaje(Integer.parseInt((String) map.get("MontoTotal")), 
					Integer.parseInt(montoRecargadoPorCanal))));
					// Running card count across every category of every channel, shown in the
					// totals row.
					totalTarjetas = totalTarjetas + 
					Integer.parseInt((String) map.get("MontoTotal")) / 
					Integer.parseInt((String) map.get("MontoTarjeta"));
					if (flag) {
						context.put("ColorRegistro", "#EEEEEE");
						flag = false;
					} else {
						context.put("ColorRegistro", "#DCDCDC");
						flag = true;
					}
					reporte.append(this.registroTarjeta.assembly(context));
				}
			}
		}
		// One more toggle picks the totals row colour, which the else branch below replaces with
		// White whenever the overall amount is present.
		if (flag) {
			context.put("ColorRegistro", "#EEEEEE");
			flag = false;
		} else {
			context.put("ColorRegistro", "#DCDCDC");
			flag = true;
		}
		// A null overall amount is stored as "0" so that Integer.valueOf below receives a number.
		if (rvo.getMontoTotalRecargado() == null) {
			context.put("MontoRecargado", "0");
			rvo.setMontoTotalRecargado("0");
		} else {
			context.put("ColorRegistro", "White");
		}
		context.put("TotalTarjetas", numberInstance.format(totalTarjetas));
		context.put("MontoRecargado", numberInstance.format(Integer.valueOf(rvo.getMontoTotalRecargado())));
		context.put("PorcentajeTotalC", numberInstance.format(porcentajeTotalC));
		reporte.append(this.inicio3.assembly(context));
		
		// A local variable may share the method's name because Java keeps variables and methods
		// apart, so porcentaje(...) calls below still reach the method.
		double porcentaje = 0;
		for (int j = 0; j < rvo.getCanales().size(); j++) {
			Iterator ite = ((Map) rvo.getCanales().get(j)).entrySet().iterator();
			Map.Entry en = (Map.Entry) ite.next();
			totalExitosasPorCanal = Integer.parseInt(
			DBReportDelegator.getInstance().execute(this.RecargasExitosasTotalPorCanal, ((String) en.getKey())));
			// Channels with no successful recharges are left out of the success breakdown.
			if (totalExitosasPorCanal > 0) {
				// The channel row writes into the current map, so keys left by earlier rows, such
				// as ColorRegistro, stay in place for this template.
				context.put("Categoria", 
				new StringBuffer().append("Recargas exitosas por ").append(en.getKey()).toString());
				context.put("Cantidad", numberInstance.format(totalExitosasPorCanal));
				context.put("Porcentaje", numberInstance.format(porcentaje(totalExitosasPorCanal, totalExitosas)));
				porcentaje = porcentaje + porcentaje(totalExitosasPorCanal, totalExitosas);
				reporte.append(this.registroCanal.assembly(context));
				rvo.setCategoriaRecargasExitosas(DBListReportDelegator.getInstance().execute(CategoriaRecargasExitosas, ((String) en.getKey())));
				// Resetting flag makes each channel's category list start with the lighter colour.
				flag = true;
				for (int i = 0; i < rvo.getCategoriaRecargasExitosas().size(); i++) {
					Iterator it = 
					((Map) rvo.getCategoriaRecargasExitosas().get(i)).entrySet().iterator();
					Map.Entry e = (Map.Entry) it.next();
					// Each category row gets a fresh map; after the loop, context is the last
					// category's map, which the next channel's row and the totals row reuse.
					context = new HashMap();
					context.put("Categoria", e.getKey());
					context.put("Cantidad", 
					numberInstance.format(Integer.valueOf((String) e.getValue())));
					context.put("Porcentaje", 
					numberInstance.format(
					porcentaje(Integer.parseInt((String) e.getValue()), totalExitosasPorCanal)));
					if (flag) {
						context.put("ColorRegistro", "#EEEEEE");
						flag = false;
					} else {
						context.put("ColorRegistro", "#DCDCDC");
						flag = true;
					}
					reporte.append(this.registro.assembly(context));
				}
			}
		}
		// The success totals row keeps whatever ColorRegistro the last map holds.
		context.put("Categoria", "Total de recargas exitosas");
		context.put("Cantidad", numberInstance.format(totalExitosas));
		context.put("Porcentaje", numberInstance.format(porcentaje));
		reporte.append(this.registroCanal.assembly(context));
		
		// A fixed fragment placed between the success and failure sections, appended with no
		// substitution.
		reporte.append(EnvironmentUtil.getStringResource(CATEGORIAS_REPORTE_RECARGAS_TXT));
		int totalFallidasPorCanal = 0;
		// The accumulator is reset so the failure totals sum only failure shares.
		porcentaje = 0.0;
		for (int j = 0; j < rvo.getCanales().size(); j++) {
			Iterator ite = ((Map) rvo.getCanales().get(j)).entrySet().iterator();
			Map.Entry en = (Map.Entry) ite.next();
			totalFallidasPorCanal = Integer.parseInt(
			DBReportDelegator.getInstance().execute(this.RecargasFallidasTotalPorCanal, ((String) en.getKey())));
			if (totalFallidasPorCanal > 0) {
				context.put("Categoria", 
				new StringBuffer().append("Recargas fallidas por ").append(en.getKey()).toString());
				context.put("Cantidad", numberInstance.format(totalFallidasPorCanal));
				context.put("Porcentaje", numberInstance.format(porcentaje(totalFallidasPorCanal, totalFallidas)));
				porcentaje = porcentaje + porcentaje(totalFallidasPorCanal, totalFallidas);
				reporte.append(this.registroCanal.assembly(context));
				flag = true;
				rvo.setCategoriaRecargasFallidas(DBListReportDelegator.getInstance().execute(this.CategoriaRecargasFallidas, ((String) en.getKey())));
				for (int i = 0; i < rvo.getCategoriaRecargasFallidas().size(); i++) {
					Iterator it = 
					((Map) rvo.getCategoriaRecargasFallidas().get(i)).entrySet().iterator();
					Map.Entry e = (Map.Entry) it.next();
					context = new HashMap();
					context.put("Categoria", e.getKey());
					context.put("Cantidad", 
					numberInstance.format(Integer.valueOf((String) e.getValue())));
					context.put("Porcentaje", 
					numberInstance.format(
					porcentaje(Integer.parseInt((String) e.getValue()), totalFallidasPorCanal)));
					if (flag) {
						context.put("ColorRegistro", "#EEEEEE");
						flag = false;
					} else {
						context.put("ColorRegistro", "#DCDCDC");
						flag = true;
					}
					reporte.append(this.registro.assembly(context));
				}
			}
		}
		context.put("Categoria", "Total de recargas fallidas");
		context.put("Cantidad", numberInstance.format(totalFallidas));
		context.put("Porcentaje", numberInstance.format(porcentaje));
		reporte.append(this.registroCanal.assembly(context));
		reporte.append(EnvironmentUtil.getStringResource(FIN_REPORTE_RECARGAS_TXT));
		porcentaje = 0;
		flag = true;
		// Rows come from the per-channel list loaded in createReporteVO, and each share is taken
		// over totalExitosas.
		for (int i = 0; i < rvo.getRecargasPorCanal().size(); i++) {
			Iterator it = 
					((Map) rvo.getRecargasPorCanal().get(i)).entrySet().iterator();
			Map.Entry e = (Map.Entry) it.next();
			context = new HashMap();
			context.put("Categoria", e.getKey());
			context.put("Cantidad", 
			numberInstance.format(Integer.valueOf((String) e.getValue())));
			context.put("Porcentaje", 
			numberInstance.format(
			porcentaje(Integer.parseInt((String) e.getValue()), totalExitosas)));
			porcentaje = porcentaje + porcentaje(Integer.parseInt((String) e.getValue()), totalExitosas);
			if (flag) {
				context.put("ColorRegistro", "#EEEEEE");
				flag = false;
			} else {
				context.put("ColorRegistro", "#DCDCDC");
				flag = true;
			}
			reporte.append(this.registro.assembly(context));
		}
		context.put("Categoria", "Total de recargas");
		// The totals row shows totalExitosas, the same base as the shares above it.
		context.put("Cantidad", numberInstance.format(totalExitosas));
		context.put("Porcentaje", numberInstance.format(porcentaje));
		reporte.append(this.registroCanal.assembly(context));
		// The closing fragment is filled from the last map used.
		reporte.append(this.fin2.assembly(context));
		int totalbloqueos = 0;
		int bloqueosMontoExcedidoPorCanal = 0;
		int bloqueosFallaExcedidoPorCanal = 0;
		porcentaje = 0.0;
		// A first pass sums the blocks of both kinds across channels, so each channel's share
		// below has its grand total.
		for (int i = 0; i < rvo.getCanales().size(); i++) {
			Iterator it = ((Map) rvo.getCanales().get(i)).entrySet().iterator();
			Map.Entry e = (Map.Entry) it.next();
			bloqueosMontoExcedidoPorCanal = Integer.parseInt(
			DBReportDelegator.getInstance().execute(this.BloqueosMontoExcedidoPorCanal.replaceAll("AMT", this.successAmount), (String) e.getKey()));
			bloqueosFallaExcedidoPorCanal = Integer.parseInt(
			DBReportDelegator.getInstance().execute(this.BloqueosFallaExcedidoPorCanal.replaceAll("FAL", this.failAttempts), (String) e.getKey()));
			totalbloqueos = totalbloqueos + bloqueosMontoExcedidoPorCanal + bloqueosFallaExcedidoPorCanal;
		}
		for (int i = 0; i < rvo.getCanales().size(); i++) {
			Iterator it = ((Map) rvo.getCanales().get(i)).entrySet().iterator();
			Map.Entry e = (Map.Entry) it.next();
			context = new HashMap();
			bloqueosMontoExcedidoPorCanal = Integer.parseInt(
			DBReportDelegator.getInstance().execute(this.BloqueosMontoExcedidoPorCanal.replaceAll("AMT", this.successAmount), (String) e.getKey()));
			bloqueosFallaExcedidoPorCanal = Integer.parseInt(
			DBReportDelegator.getInstance().execute(this.BloqueosFallaExcedidoPorCanal.replaceAll("FAL", this.failAttempts), (String) e.getKey()));
			int totalBloqueosPorCanal = bloqueosMontoExcedidoPorCanal + bloqueosFallaExcedidoPorCanal;
			// Channels with zero blocks produce no row but still count toward totalbloqueos, which
			// is unaffected by zeros.
			if (totalBloqueosPorCanal > 0) {
				context.put("Categoria", 
				new StringBuffer().append("GSM bloqueados por recargas ").append(e.getKey()).toString());
				context.put("Cantidad", numberInstance.format(totalBloqueosPorCanal));
				context.put("Porcentaje", numberInstance.format(porcentaje(totalBloqueosPorCanal, totalbloqueos)));
				porcentaje = porcentaje + porcentaje(totalBloqueosPorCanal, totalbloqueos);
				// The thresholds are shown as configured strings, without number formatting.
				context.put("montoRecarga", this.successAmount);
				context.put("fallas", this.failAttempts);
				context.put("BloqueoMonto", numberInstance.format(bloqueosMontoExcedidoPorCanal));
				// The split within a channel, for example 3 amount blocks and 1 failure block out
				// of 4 give 75 and 25.
				context.put("PorcentajeBM", 
				numberInstance.format(porcentaje(bloqueosMontoExcedidoPorCanal, totalBloqueosPorCanal)));
				context.put("BloqueoFalla", numberInstance.format(bloqueosFallaExcedidoPorCanal));
				context.put("PorcentajeBF", 
				numberInstance.format(porcentaje(bloqueosFallaExcedidoPorCanal, totalBloqueosPorCanal)));
				reporte.append(this.registroBloqueos.assembly(context));
			}
		}
		// The blocking totals row is drawn white on the last map used, whether it came from a
		// channel or from an earlier section.
		context.put("ColorRegistro", "White");
		context.put("Categoria", "Total GSM Bloqueados");
		context.put("Cantidad", numberInstance.format(totalbloqueos));
		context.put("Porcentaje", numberInstance.format(porcentaje));
		reporte.append(this.registroCanal.assembly(context));
		reporte.append(this.fin3.assembly(context));
		return reporte.toString();
	}
	
	/**
	 * Returns parte as a percentage of total, for example 3 of 12 gives 25.0, and returns 0 for a
	 * zero total instead of dividing.
	 */
	public double porcentaje(int parte, int total) {
		if(total != 0){
		// Multiplying by 100.0 makes the division floating point, so 1 of 3 yields 33.333...
		// rather than 33.
		return (parte * 100.0) / total;
		} else {
		return 0;
		}
	}
	
	/**
	 * Builds and sends one report with the shared instance.
	 */
	public static void main(String[] args) {
		try {
			MailController.getInstance().execute();
		} catch (Exception e) {
			// Exits with status 1 on any failure; a successful run ends normally.
			System.exit(1);
		}
	}
}
