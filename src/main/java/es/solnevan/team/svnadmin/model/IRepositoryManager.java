package es.solnevan.team.svnadmin.model;

import es.solnevan.team.svnadmin.model.ssh.Repository;

import java.io.IOException;
import java.util.List;

/**
 * Interfaz para definir el gestor de repositorios.
 */
public interface IRepositoryManager {
	
	/**
	 * Obtiene los datos de un repositorio del sistema.
	 * @param nombre_repositorio
	 * @return Datos del repositorio, o null si no existe.
	 * @throws IOException 
	 */
	IRepository getRepository(String nombre_repositorio) throws IOException;
	
	/**
	 * Crea un nuevo objeto de tipo usuario.
	 * @param login Identificador del usuario
	 * @param pass Contraseña del usuario.
	 * @return Un usuario con el identificador (@login) y contraseña (@pass) proporcionados.
	 */
	IUser createUser(String login, String pass); 
	
	/**
	 * Crea un tipo de objeto para representar a un repositorio.
	 * @param location Ruta del repositorio
	 * @param svnPath Ruta del almacén del sistema de ficheros donde se almacena el repositorio
	 * @param basicAuth Indica si el repositorio utiliza autenticación AuthBasic
	 * @param basicAuthFile Ruta del fichero passwd, con los usuarios que tienen acceso al repositorio y contraseñas en MD5
	 * @param authRequired Indica si se requiere la autenticación (AuthBasic) para todos los accesos o sólo para algunos
	 * @param authz Indica si se utiliza un fichero de autorización a nivel de ruta
	 * @param authzFile Ruta del fichero de autorización a nivel de ruta
	 * @return el objeto que representa el respositorio
	 */
	IRepository createRepository(String location, String svnPath, boolean basicAuth, String basicAuthFile, Repository.Required authRequired, boolean authz, String authzFile);
	
	/**
	 * Obtiene la ruta del fichero de autenticación básica (AuthBasic) para un repositorio.
	 * @param nombre_repositorio Nombre del repositorio
	 * @return Ruta del fichero de autenticación básica (AuthBasic) para un repositorio
	 * @throws IOException Si hay algún error al acceder al fichero remoto
	 */
	String getBasicAuthFile(String nombre_repositorio) throws IOException;
	
	/**
	 * Obtiene la ruta del fichero de autorización a nivel de ruta (SVNAccessAuth).
	 * @param nombre_repositorio
	 * @return Nombre del fichero de autorización del repositorio especificado
	 * @throws IOException Si hay algún error al acceder al fichero remoto (dav_svn.conf.local)
	 */
	String getAuthzFile(String nombre_repositorio) throws IOException;
	
	/**
	 * Obtiene la ruta del almacén del repositorio en el sistema de ficheros del servidor remoto.
	 * @param nombre_repositorio Nombre del repositorio a consultar
	 * @return Ruta real del almacén del repositorio en el servidor
	 * @throws IOException Si hay algún error al acceder al fichero remoto (dav_svn.conf.local)
	 */
	String getSvnPath(String nombre_repositorio) throws IOException;
	
	/**
	 * Comprueba si existe un repositorio en el conf del servidor remoto.
	 * @param nombre_repositorio Ruta del repositorio en el servidor remoto
	 * @return Si existe un repositorio en el conf del servidor remoto
	 * @throws IOException Si hay algún error al acceder al fichero remoto (dav_svn.conf.local)
	 */
	boolean existRepository(String nombre_repositorio) throws IOException;
	
	/**
	 * Obtiene el segmento de path del repositorio (/hola_mundo) por cada repositorio 
	 * disponible en el dav_svn.conf del servidor remoto
	 * @return Listado con todos los segmentos de path del repositorios almacenados en el servidor
	 * @throws IOException Si hay algún error al acceder al fichero remoto (dav_svn.conf.local)
	 */
	List<String> getRepositories() throws IOException;
	
	/**
	 * Obtiene un listado de todos los usuarios globales de todos los repositorios del servidor. 
	 * @return Lista de todos los usuarios almacenados en el servidor
	 * @throws IOException Si hay algún error al accede al fichero remoto (passwd o authz)
	 */
	List<IUser> getUsers() throws IOException;
	
	/**
	 * Cambia el nombre del fichero de autenticación básica (AuthBasic) en el servidor remoto 
	 * y cambia su referencia en el fichero dav_svn remoto.
	 * @param nameNew Nuevo nombre para el fichero de autenticación básica (AuthBasic).
	 * @param nameOld Viejo nombre para el ficher de autenticación básica (AuthBasic).
	 * @throws IOException Si hay algún error al acceder al servidor o comandos del sistema están mal formados.
	 */
	void changeNamePasswdFile(String nameNew, String nameOld) throws IOException;
	
	/**
	 * Cambia el nombre del fichero de autorización (AuthzAccesFile) en el servidor remoto y cambia su referencia en el fichero dav_svn remoto.
	 * @param nameNew Nuevo nombre para el fichero de autorización.
	 * @param nameOld Viejo nombre para el fichero de autorización.
	 * @throws IOException Si hay algún error al acceder al servidor o comandos del sistema están mal formados.
	 */
	void changeNameAuthzFile(String nameNew, String nameOld) throws IOException;
	
	/**
	 * Cambia la ruta del fichero de almacén del repositorio en el servidor remoto.
	 * @param pathNew Ruta nueva.
	 * @param pathOld Ruta anterior.
	 * @throws IOException Si hay algún error al acceder al servidor o comandos del sistema están mal formados.
	 */
	void changePathRepository(String pathNew, String pathOld) throws IOException;
	
	/**
	 * Reemplaza en el fichero autz del repositorio actual todas las ocurrencias del nombre de path "nameOLD" por 
	 * "nameNEW".
	 * @param nameNew Nombre del path actual en el que estan situadas las entradas a modificar.
	 * @param nameOld Nombre del repositorio.
	 * @return Valor booleano indicando si no ha podido realizar las entradas.
	 * @throws IOException Si hay algún error al acceder al servidor o comandos del sistema están mal formados.
	 */
	public boolean replaceNameAuthzFile(String nameNew, String nameOld) throws IOException;
}
