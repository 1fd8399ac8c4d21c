package es.solnevan.team.svnadmin.model.ssh;

import es.solnevan.team.svnadmin.model.IUser;

/**
 * Esta clase implementa la interfaz IUser: un usuario con su identificador de acceso y su
 * contraseña, en texto plano o ya encriptada (leída de un fichero passwd).
 */
public class User implements IUser {
	private String login;
	private String pass;
	private boolean passEncrypted;
	
	/**
	 * @param passEncrypted Indica si la contraseña que se le asigne está ya encriptada.
	 */
	public User(boolean passEncrypted) {
		this.passEncrypted = passEncrypted;
	}
	
	/**
	 * Comprueba si la contraseña del usuario está encriptada (MD5). Sino, es texto plano.
	 */
	public boolean isPassEncrypted() {
		return passEncrypted;
	}
	
	/**
	 * Obtiene el identificador de acceso del usuario.
	 * @return El identificador de acceso del usuario.
	 */
	public String getLogin() {
		return login;
	}
	
	/**
	 * Establece el identificador de acceso del usuario en el sistema.
	 * @param login El identificador de acceso del usuario al sistema 
	 */
	public void setLogin(String login) {
		this.login = login;
	}
	
	/**
	 * Obtiene la contraseña de acceso del usuario.
	 * @return Contraseña del usuario.
	 */
	public String getPass() {
		return pass;
	}
	
	/**
	 * Establece la contraseña de acceso del usuario al sistema.
	 * @param pass Contraseña asignada al usuario.
	 */
	public void setPass(String pass) {
		this.pass = pass;
	}
}
