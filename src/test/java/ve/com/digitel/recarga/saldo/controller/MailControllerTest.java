/*
 * Runs the Recargas Web report end to end against a local PostgreSQL test database and a GreenMail
 * SMTP server. Each test starts from an empty recargas table, inserts its own rows over plain
 * JDBC, runs MailController, and then reads the mail GreenMail received. The HTML body is reduced
 * to flat text so that each table row can be matched as one run of words and numbers. Two further
 * tests check that EmailDelegator sends nothing without recipients and that DBReportDelegator lets
 * a SQLException reach its caller.
 */
package ve.com.digitel.recarga.saldo.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;
import ve.com.digitel.recarga.saldo.delegator.DBReportDelegator;
import ve.com.digitel.recarga.saldo.delegator.EmailDelegator;

/**
 * El reporte de Recargas Web sobre la base recargas_test (src/test/jndi), enviado al servidor
 * SMTP de GreenMail en el puerto 3025 (mail.smtp.port, ver pom.xml).
 */
public class MailControllerTest {

	/**
	 * Every message the report sends is read back from this server through
	 * greenMail.getReceivedMessages().
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

	@BeforeEach
	public void vaciarRecargas() throws SQLException {
		// Emptying the table first keeps rows from one test out of another's counts;
		// diaSinRecargas depends on the table being empty.
		sql("TRUNCATE recargas");
	}

	@Test
	public void reporteDelDiaPorCanal() throws Exception {
		// Nine rows are dated today and the last one yesterday, so only the nine are counted.
		// Banco has 4 of them from 2 GSM, which is 4/9 = 44,44%. Portal has 5 from 3 GSM. Today's
		// successful amounts are 600 + 40 + 100 = 740.
		sql("INSERT INTO recargas (gsm, canal, exitosa, monto, tipo_tarjeta, categoria, fecha) VALUES "
				+ "('04141111111', 'Portal', true, 20, 'Digitel', 'Prepago', now()),"
				+ "('04141111111', 'Portal', true, 20, 'Digitel', 'Prepago', now()),"
				+ "('04142222222', 'Portal', true, 50, 'Virtual', 'Postpago', now()),"
				+ "('04142222222', 'Portal', true, 50, 'Virtual', 'Postpago', now()),"
				+ "('04143333333', 'Portal', false, 20, 'Digitel', 'Tarjeta invalida', now()),"
				+ "('04144444444', 'Banco', true, 600, 'Digitel', 'Prepago', now()),"
				+ "('04145555555', 'Banco', false, 10, 'Digitel', 'Saldo insuficiente', now()),"
				+ "('04145555555', 'Banco', false, 10, 'Digitel', 'Saldo insuficiente', now()),"
				+ "('04145555555', 'Banco', false, 10, 'Digitel', 'Saldo insuficiente', now()),"
				+ "('04146666666', 'Banco', true, 100, 'Digitel', 'Prepago', now() - interval '1 day')");

		String cuerpo = enviarReporte();

		MimeMessage correo = greenMail.getReceivedMessages()[0];
		// The recipients are joined with ',' and compared as a single header string.
		assertEquals("recargas@localhost, gerencia@localhost", correo.getHeader("To", ","));
		assertEquals(2, correo.getRecipients(Message.RecipientType.TO).length);
		// fecha y hora del envio, en el asunto y en la cabecera del cuerpo
		String fechaHora = correo.getSubject().replace("Reporte de Recargas Web ", "");
		// Strict parsing rejects out-of-range fields, and the assertion below accepts only a time
		// within 60 seconds of now.
		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy 'a las' HH:mm:ss");
		formato.setLenient(false);
		assertTrue(Math.abs(new Date().getTime() - formato.parse(fechaHora).getTime()) < 60000, fechaHora);
		assertContiene(cuerpo, "Reporte de Recargas Web del " + fechaHora);
		// GSM, tarjetas y porcentaje del total de tarjetas
		assertContiene(cuerpo, "Cantidad total de recargas por Banco 2 4 44,44");
		assertContiene(cuerpo, "Cantidad de recargas fallidas 1 3 75");
		assertContiene(cuerpo, "Cantidad total de recargas por Portal 3 5 55,56");
		assertContiene(cuerpo, "Cantidad total de recargas 5 9 100");
		// tarjetas, monto y porcentaje
		assertContiene(cuerpo, "Recargas por Banco 1 600 81,08");
		assertContiene(cuerpo, "Recargas con tarjetas de Digitel de Bs.F. 20 2 40 28,57");
		assertContiene(cuerpo, "Recargas con tarjetas de Virtual de Bs.F. 50 2 100 71,43");
		assertContiene(cuerpo, "Monto total recargado 5 740 100");
		// categorias
		assertContiene(cuerpo, "Recargas exitosas por Portal 4 80 Postpago 2 50 Prepago 2 50");
		// Banco's 3 failures are 75% of the 4 failures recorded today.
		assertContiene(cuerpo, "Recargas fallidas por Banco 3 75 Saldo insuficiente 3 100");
		assertContiene(cuerpo, "Total de recargas fallidas 4 100");
		assertContiene(cuerpo, "Canal Cantidad % Banco 1 20 Portal 4 80 Total de recargas 5 100");
		// bloqueos: mas de Bs.F. 500 recargados, 3 o mas recargas fallidas
		assertContiene(cuerpo, "GSM bloqueados por recargas Banco 2 100");
		// 04144444444 passed Bs.F. 500 and 04145555555 failed 3 times, so each accounts for 50% of
		// the 2 GSM blocked.
		assertContiene(cuerpo, "Bs.F. 500 1 50 Por 3 o m&aacute;s recargas fallidas 1 50 Total GSM Bloqueados 2 100");
		// Portal has no blocked GSM, so no Portal line may appear.
		assertFalse(cuerpo.contains("por recargas Portal"), cuerpo);
	}

	@Test
	public void diaSinRecargas() throws Exception {
		String cuerpo = enviarReporte();

		// When there are no rows, totals and percentages must print as 0.
		assertContiene(cuerpo, "Cantidad total de recargas 0 0 0");
		assertContiene(cuerpo, "Monto total recargado 0 0 0");
		assertContiene(cuerpo, "Total de recargas exitosas 0 0");
		assertContiene(cuerpo, "Total GSM Bloqueados 0 0");
	}

	@Test
	public void sinDestinatarioNoSeEnviaCorreo() throws Exception {
		// With null where the recipients go, doPost must send nothing, so the server ends up with
		// no messages.
		EmailDelegator.getInstance().doPost("Reporte", "<html></html>", "localhost", null, "reporte@localhost");

		assertEquals(0, greenMail.getReceivedMessages().length);
	}

	@Test
	public void errorDeSqlLlegaAlLlamador() {
		// The SQLException for the missing table must come out of execute rather than being caught
		// there.
		assertThrows(SQLException.class,
				() -> DBReportDelegator.getInstance().execute("SELECT COUNT(*) FROM no_existe"));
	}

	/** Ejecuta el reporte y devuelve el texto de su correo, sin etiquetas html */
	private String enviarReporte() throws Exception {
		MailController.getInstance().execute();
		// GreenMail stores one copy per recipient, so the report's two recipients give two
		// messages.
		assertEquals(2, greenMail.getReceivedMessages().length);
		String html = GreenMailUtil.getBody(greenMail.getReceivedMessages()[0]);
		// A leftover ${ means some template name had no value in the context, because unknown
		// names are left as they are.
		assertFalse(html.contains("${"), html);
		// For example, "<td>Banco</td>\n<td>2</td>" becomes " Banco 2 ".
		return html.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ");
	}

	private static void assertContiene(String cuerpo, String texto) {
		assertTrue(cuerpo.contains(texto), "Falta '" + texto + "' en: " + cuerpo);
	}

	private static void sql(String sentencia) throws SQLException {
		// Each statement opens and closes its own connection to the recargas_test database on
		// localhost.
		try (Connection conn = DriverManager.getConnection("jdbc:postgresql://localhost:5432/recargas_test", "postgres", "");
				Statement st = conn.createStatement()) {
			st.execute(sentencia);
		}
	}
}
