package es.solnevan.team.svnadmin.model;

import es.solnevan.team.svnadmin.model.ssh.Repository;

/**
 * Interfaz que debe cumplir un objeto que sirve para almacenar los permisos de 
 * un usuario sobre un repositorio para una sola rama (branch) del repositorio. 
 * Por defecto se consideran los permisos del directorio raíz del repositorio
 * cuando branch = "".
 */
public interface IBranchPermission {
	/**
	 * Devuelve el permiso almacenado.
	 * @return Permiso devuelto.
	 */
	Repository.Permission getPermission();
	
	/**
	 * Establece el permiso del objeto.
	 * @param permission Permiso asignado.
	 */
	void setPermission(Repository.Permission permission);
	
	/**
	 * Devuelve la rama del repositorio asignada a dicho permiso (este será el
	 * prefijo para las rutas sobre las que se establece el permiso).
	 * @return Rama del repositorio (prefijo de ruta)
	 */
	String getBranch();
	
	/**
	 * Establece la rama (prefijo de ruta) asignada a los permisos del objeto.
	 * @param branch Rama (prefijo de ruta) asignada a los permisos del objeto
	 */
	void setBranch(String branch);
}
