package es.solnevan.team.svnadmin.model;

import es.solnevan.team.svnadmin.model.ssh.Repository;

import java.io.IOException;
import java.util.List;

/**
 * Esta interfaz modela un repositorio (módulo de subversión) genérico. Sus
 * métodos dependen de si se escoge un repositorio subversion local o remoto,
 * por eso hay que escoger bien que tipo de implementación utilizar (local o ssh)
 *
 */
public interface IRepository {
	/**
	 * Devuelve true si el repositorio tiene definido un fichero de autorización a nivel de
	 * ruta (archivo authz). 
	 * @return Si el repositorio tiene definido un fichero de autorización a nivel de ruta
	 */
	boolean isAuthz();
	
	/**
	 * Indica si el repositorio tiene definido un fichero de autorización a nivel de
	 * ruta (archivo authz).
	 * @param authz Indica si el repositorio tiene definido un fichero de autorización a nivel de ruta (authz)
	 */
	void setAuthz(boolean authz);
	
	/**
	 * Establece la ruta del fichero de autorización a nivel de ruta del repositorio.
	 * @param authzFile Ruta del fichero de autorización a nivel de ruta del repositorio 
	 */
	void setAuthzFile(String authzFile);
	
	/**
	 * Devuelve la ruta del fichero de autorización a nivel de ruta del repositorio.
	 * @return Ruta del fichero de autorización a nivel de ruta del repositorio
	 */
	String getAuthzFile();
	
	/**
	 * Indica si se utiliza autenticación básica (AuthBasic) para el repositorio.
	 * @return Si se utiliza autenticación básica (AuthBasic).
	 */
	boolean isBasicAuth();
	
	/**
	 * Indica si se utiliza autenticación básica (AuthBasic) o no.
	 * @param basicAuth Indica si se utiliza autenticación básica (AuthBasic)
	 */
	void setBasicAuth(boolean basicAuth);
	
	/**
	 * Establece la ruta del fichero de autenticación básica (AuthBasic) del repositorio.
	 * @param basicAuthFile Ruta del fichero de autonticación básica (AuthBasic) del repositorio 
	 */
	void setBasicAuthFile(String basicAuthFile);
	
	/**
	 * Devuelve la ruta del fichero de autenticación básica (AuthBasic) del repositorio.
	 * @return Ruta del fichero de autenticación básica (AuthBasic) del repositorio
	 * @throws IOException Si hay algún error al acceder al fichero
	 */
	String getBasicAuthFile() throws IOException;
	
	/**
	 * Obtiene la ruta en el servidor remoto del repositorio.
	 * @return Ruta en el servidor remoto del repositorio
	 */
	String getLocation();
	
	/**
	 * Obtiene el nombre del repositorio.
	 * @return Nombre del repositorio
	 */
	String getName();
	
	/**
	 * Establece la ruta en el servidor del repositorio (svn.example/nombre_repositorio).
	 * @param location Ruta en el servidor del repositorio
	 */
	void setLocation(String location);
	
	/**
	 * Obtiene la ruta del almacén real del repositorio en el sistema de ficheros del servidor.
	 * @return Ruta del almacén real del repositorio en el sistema de ficheros del servidor.
	 */
	String getSvnPath();
	
	/**
	 * Establece la ruta real del almacén del repositorio en el sistema de ficheros del servidor.
	 * @param svnPath Ruta real del almacén del repositorio en el sistema de ficheros del servidor.
	 */
	void setSvnPath(String svnPath) ;
	
	/**
	 * Obtiene si se necesita autentificación (AuthBasic) para acceso a cualquier ruta relativa 
	 * del repositorio o sólo para rutas de escritura.
	 * @return Si se necesita autentificación (AuthBasic) para acceso a cualquier ruta relativa 
	 * del repositorio o sólo para rutas de escritura
	 */
	Repository.Required getRequired();
	
	/**
	 * Establece si se necesita autentificación (AuthBasic) para acceso a cualquier ruta relativa 
	 * del repositorio o sólo para rutas de escritura
	 * @param required
	 */
	void setRequired(Repository.Required required);
	
	/**
	 * Crea el repositorio en el sistema de ficheros del servidor.
	 * @throws IOException si hay algún error al acceder al servidorDir.
	 */
	void createRepository() throws IOException;
	
	/**
	 * Elimina el repositorio del almacén, su directorio real, y con todos sus ficheros.
	 * Además elimina las entradas en los ficheros de autorización.
	 * @throws IOException Si hay algún error al elimnar el repositorio del servidor.
	 */
	void deleteRepository() throws IOException;
	
	/**
	 * Registra este repositorio en su servidor remoto.
	 * @throws IOException si hay algún error al acceder al servidorDir.
	 */
	void registerRepository() throws IOException;
		
	/**
	 * Devuelve una lista con todos los usuarios con acceso al repositorio en Basic Authentication.
	 * @return Listado con los nombres de todos los usuarios con acceso al repositorio.
	 * @throws IOException Si hay algún error al acceder al fichero de usuarios remoto
	 */
	List<String> getUsersNames() throws IOException;
	
	/**
	 * Devuelve una lista con todos los usuarios con acceso al repositorio con la información
	 * de autenticación básica, autorización de acceso por rutas y las rutas con acceso.
	 * @return Lista con todos los usuarios con acceso al repositorio
	 * @throws IOException Si hay algún error al acceder a los ficheros de autenticación y autorización remotos (passwd y authz)
	 */
	List<IUserBranch> getUsersBranches() throws IOException;
	
	/**
	 * Elimina un usuario de los ficheros de autenticación básica (AuthBasic) al repositorio y de la autorización de acceso 
	 * por rutas del repositorio actual (authz)
	 * @param user Usuario a eliminar
	 * @throws IOException Si hay algún error al acceder a los ficheros de autenticación y autorización remotos (passwd y authz)
	 */
	void removeUser(IUser user) throws IOException;
	
	/**
	 * Registra un usuario en el sistema de ficheros de autenticación básica (AuthBasic) para el repositorio.
	 * @param user Usuario a añadir en el sistema de ficheros de autenticación básica (AuthBasic) para el repositorio
	 * @throws IOException Si hay algún error al acceder a los ficheros de autenticación y autorización remotos (passwd y authz)
	 */
	void registerUser(IUser user) throws IOException;
	
	/**
	 * Almacena todos los cambios realizados en la representación del repositorio disponible en memoria en el 
	 * sistema de ficheros remoto del servidor.
	 * @throws IOException Si hay algún error al acceder a los ficheros de autenticación y autorización remotos (passwd y authz)
	 */
	void commit() throws IOException;
	
	
	// NUEVOS METODOS
	/**
	 * Comprueba si el repositorio accedido es válido.
	 * @throws IOException Si hay algún error al acceder a los ficheros de autenticación y autorización remotos (passwd y authz)
	 */
	boolean existRepository() throws IOException;
	
	/**
	 * Establece la autorización en la ruta de un branch para un usuario en un repositorio.
	 * @param user Usuario
	 * @param permiso Permiso a asignar al usuario en dicha branch y sub-ruta.
	 * @param branch Rama (prefijo de ruta) del repositorio.
	 * @throws IOException Si hay algún error al acceder a los ficheros de autenticación y autorización remotos (passwd y authz)
	 */
	void addUserAuthz(IUser user, Repository.Permission permiso, String branch) throws IOException;
	
	/**
	 * Elimina la autorización en la ruta de una branch para un usuario en un repositorio.
	 * @param user Usuario al que quitar los permisos sobre la branch y sus sub-ruta.
	 * @param branch Rama (prefijo de ruta) del repositorio.
	 * @throws IOException Si hay algún error al acceder a los ficheros de autenticación y autorización remotos (passwd y authz)
	 */
	void removeUserAuthz(IUser user, String branch) throws IOException;
	
	/**
	 * Renombra el nombre de usuario en los ficheros de autenticación/autorización real del servidor 
	 * (para un repositorio) y sin guardar los cambios hasta hacer commit.
	 * @param oldUser Usuario actual
	 * @param newUser Nuevo nombre y contraseña para el usuario
	 * @throws IOException Si hay algún error al acceder a los ficheros de autenticación y autorización remotos (passwd y authz)
	 */
 	void modifyUserAuthz(IUser oldUser, IUser newUser) throws IOException;
	
 	/**
 	 * Devuelve los usuarios registrados en el repositorio con sus contraseñas.
 	 * @return Lista de usuarios del repositorio
 	 * @throws IOException Si hay algún error al acceder a los ficheros de autenticación remotos
 	 */
 	List<IUser> getUsers() throws IOException;
 	
 	/**
 	 * Elimina la autorización sobre las ramas y sub-rutas para un usuario en el fichero de autorización (authz).
 	 * @param user Usuario a eliminar.
 	 * @throws IOException
 	 */
 	public void removeUserAuthzAll(IUser user) throws IOException;
 	
 	/**
 	 * Answers whether the given user exists for this repository. Like the other methods that read
 	 * the passwd and authz files, a failure to reach them is thrown as IOException instead of
 	 * being reported as false.
 	 */
 	boolean existUser(IUser user) throws IOException;
}
