/*
 * Holds one news source: its id, display name, feed URL and active flag.
 */
package es.belnevio.rssnews.libv1;

public class Fuente {

	public String id;
	public String nombre;
	public String feed;
	public boolean activa;
	
	public String toString() {
		return id+ ": "+ nombre;
	}
}
