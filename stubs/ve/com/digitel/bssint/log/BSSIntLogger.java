/*
 * Sustituto de ve.com.digitel.bssint.log.BSSIntLogger: la libreria bssint del fabricante
 * no esta disponible. Entrega el Logger de log4j de la clase.
 */
package ve.com.digitel.bssint.log;

import org.apache.log4j.Logger;

public class BSSIntLogger {

	public static Logger getBSSIntLogger(Class clase) {
		return Logger.getLogger(clase);
	}
}
