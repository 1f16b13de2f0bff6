/*
 * Holds only string constants shared across the app: preference keys, error bodies the server
 * answers with, the status a distance answer must carry, server base URLs and a path piece. Every
 * value is used as literal text, either as a key to look something up or as something to compare
 * with, so changing one changes what is matched or found.
 */
package com.zalneren.passengerapp.Config;

/**
 * Constantes de la app. Las claves de preferencias deben ser iguales a las que leen los getters
 * de PreferensActivity; si no, lo guardado con ellas no se vuelve a leer.
 */
public class Constants {
    // Claves de preferencias
    public static final String ESTADOACTIVITYPRINCIPAL = "actividadprincipal";
    public static final String TAXISELECCIONADO = "taxiseleccionado";
    public static final String PUNTOSDECARRERA = "puntosdecarrera";
    public static final String LISTADEPIQUERAS = "listadepiqueras";
    /**
     * A key separate from LISTADEPIQUERAS, so the global list of stands and the other list are
     * kept under different entries and saving one never replaces the other.
     */
    public static final String LISTADEPIQUERASGlobal = "piquerasGlobal";
    public static final String LISTADEFAVORITOS = "listadefavoritos";
    public static final String LISTADELUGARESFAVORITOS = "listadelugaresfavoritos";
    public static final String CHATHISTORY = "chathistory";
    public static final String NUMERO_CARRERA = "numeroCarrera";
    public static final String LASTUPDATECLIENTE = "lastupdatecliente";

    // Textos de error con que responde el servidor (cuerpo de un 400)
    public static final String invalid_key = "invalid key";
    /**
     * Compared as text with what the server returns, so these must keep the server's exact wording
     * and case.
     */
    public static final String ERRORTAXIFUERASESSION = "taxi has no session";
    public static final String ERRORVEHICLEREFERENCE = "bad vehicle reference";

    // Estado correcto de una respuesta de Google Distance Matrix
    public static final String OKk = "OK";

    // Hosts de produccion; aqui apuntan al servidor de esta maquina
    public static final String HOSTPRODUC = "http://127.0.0.1:8089";
    public static final String PRODUCIONTYOVOY = "http://127.0.0.1:8089";

    // Ruta del reclamo a la piquera: host + URL_MENSAJE_PIQUERA + rideid + "/claim"
    public static final String URL_MENSAJE_PIQUERA = "/c1/ride/";
}
