/*
 * Holds the results queried for the Recargas Web report so they can be handed on as one object:
 * five untyped lists and one total amount kept as text, each exposed through a plain getter and
 * setter with no checks or conversion.
 */
package ve.com.digitel.recarga.saldo.vo;

import java.util.List;

/**
 * Informacion consultada para el reporte de Recargas Web
 */
public class ReporteVO {
	/**
	 * The lists are raw, so their element types are not declared and whoever reads them must cast
	 * each element.
	 */
	private List canales;
	private List recargasPorCanal;
	private List montoTotalRecargadoCategoria;
	private List categoriaRecargasExitosas;
	private List categoriaRecargasFallidas;
	/**
	 * Held as a String, so the getter returns exactly the text that was set.
	 */
	private String montoTotalRecargado;

	public List getCanales() {
		// Returns the stored reference itself, so changes a caller makes to this list are seen by
		// every later reader.
		return canales;
	}

	public void setCanales(List canales) {
		this.canales = canales;
	}

	public List getRecargasPorCanal() {
		return recargasPorCanal;
	}

	public void setRecargasPorCanal(List recargasPorCanal) {
		this.recargasPorCanal = recargasPorCanal;
	}

	public List getMontoTotalRecargadoCategoria() {
		return montoTotalRecargadoCategoria;
	}

	public void setMontoTotalRecargadoCategoria(List montoTotalRecargadoCategoria) {
		this.montoTotalRecargadoCategoria = montoTotalRecargadoCategoria;
	}

	public List getCategoriaRecargasExitosas() {
		return categoriaRecargasExitosas;
	}

	public void setCategoriaRecargasExitosas(List categoriaRecargasExitosas) {
		this.categoriaRecargasExitosas = categoriaRecargasExitosas;
	}

	public List getCategoriaRecargasFallidas() {
		return categoriaRecargasFallidas;
	}

	public void setCategoriaRecargasFallidas(List categoriaRecargasFallidas) {
		this.categoriaRecargasFallidas = categoriaRecargasFallidas;
	}

	public String getMontoTotalRecargado() {
		return montoTotalRecargado;
	}

	public void setMontoTotalRecargado(String montoTotalRecargado) {
		this.montoTotalRecargado = montoTotalRecargado;
	}
}
