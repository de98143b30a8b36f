/*
 * Holds one person shown in the home list. Id, name and age are set once and read through getters,
 * while distance, four photo bitmaps with their photo numbers, the free text and the active flag
 * are public fields that other code reads and writes directly.
 */
package blue.dating;

import android.graphics.Bitmap;

//Usuario de la lista de inicio
public class Order {
	private int id;
	private String nombre;
	private int edad;
	public int distancia;
	public Bitmap b1, b2, b3, b4;
	/**
	 * The constructor never sets these load flags, so they start false.
	 */
	public boolean cargada_1, cargada_2, cargada_3, cargada_4;
	public int nfoto1, nfoto2, nfoto3, nfoto4;
	public String observ;
	public boolean activo;
	
	public Order(int id, String nombre, int edad, int distancia, Bitmap b1, Bitmap b2, Bitmap b3, Bitmap b4,
			int nfoto1, int nfoto2, int nfoto3, int nfoto4, String observ, boolean activo) {
		this.id = id;
		this.nombre = nombre;
		this.edad = edad;
		this.distancia = distancia;
		this.b1 = b1;
		this.b2 = b2;
		this.b3 = b3;
		this.b4 = b4;
		this.nfoto1 = nfoto1;
		this.nfoto2 = nfoto2;
		this.nfoto3 = nfoto3;
		this.nfoto4 = nfoto4;
		this.observ = observ;
		this.activo = activo;
	}
	
	public int getId() {
		return id;
	}
	
	public String getNombre() {
		return nombre;
	}
	
	public int getEdad() {
		return edad;
	}
}
