/*
 * Sustituto de ve.com.digitel.bssint.util.NameSustitutionCmdAdapter: la libreria bssint del
 * fabricante no esta disponible. Sustituye en la plantilla cada ${nombre} por su valor del
 * contexto; un nombre que no esta en el contexto queda como esta.
 */
package ve.com.digitel.bssint.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameSustitutionCmdAdapter {
	private static final Pattern NOMBRE = Pattern.compile("\\$\\{(\\w+)\\}");
	private String plantilla;

	public void init(String plantilla) {
		this.plantilla = plantilla;
	}

	public String assembly(Map context) {
		Matcher m = NOMBRE.matcher(this.plantilla);
		StringBuffer texto = new StringBuffer();
		while (m.find()) {
			Object valor = context.get(m.group(1));
			m.appendReplacement(texto, Matcher.quoteReplacement(valor == null ? m.group() : valor.toString()));
		}
		m.appendTail(texto);
		return texto.toString();
	}
}
