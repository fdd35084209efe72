package de.ralvoria.bedwars.game.location;

import java.io.Serializable;

/**
 * A position (x, y, z) as older versions stored it in their serialized data files; the base of
 * the legacy location types, which are only read to convert them.
 */
@Deprecated
public class XYZ implements Serializable {

	/**
	 * Must stay 1: Java serialization rejects stored objects whose class declares a different
	 * serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	protected double x, y, z;

	public XYZ(double x, double y, double z){
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public double getX(){
		return this.x;
	}

	public double getY(){
		return this.y;
	}

	public double getZ(){
		return this.z;
	}
}
