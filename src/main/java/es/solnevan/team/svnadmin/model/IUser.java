package es.solnevan.team.svnadmin.model;

/**
 * Modela un usuario genérico del sistema.
 *
 */
public interface IUser {
	/**
	 * Comprueba si la contraseña del usuario está encriptada (MD5). Sino, es texto plano.
	 */
	public boolean isPassEncrypted();
	
	/**
	 * Obtiene el identificador de acceso del usuario.
	 * @return El identificador de acceso del usuario.
	 */
	public String getLogin();
	
	/**
	 * Establece el identificador de acceso del usuario en el sistema.
	 * @param login El identificador de acceso del usuario al sistema 
	 */
	public void setLogin(String login);
	
	/**
	 * Obtiene la contraseña de acceso del usuario.
	 * @return Contraseña del usuario.
	 */
	public String getPass();
	
	/**
	 * Establece la contraseña de acceso del usuario al sistema.
	 * @param pass Contraseña asignada al usuario.
	 */
	public void setPass(String pass);
}
