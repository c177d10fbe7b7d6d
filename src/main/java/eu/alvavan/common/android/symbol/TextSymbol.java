package eu.alvavan.common.android.symbol;

import android.content.Context;
import android.graphics.Color;

import eu.alvavan.common.android.map.style.PaintStyle;
import eu.alvavan.common.geo.GeoCoord;

public class TextSymbol extends Symbol {

	/**
	 * The text to be displayed.
	 */
	private String text;
	
	/**
	 * Paint configuration for the symbol. This decides how its visualized.
	 */
	private PaintStyle paint = null;


	/**
	 * Constructor.
	 * 
	 * @param text
	 *            The text of the label.
	 * @param position
	 *            The position of the symbol.
	 * @param context
	 *            The context of the calling activity.
	 * @param scale
	 *            The map zoom level scale.
	 */
	public TextSymbol(String text, GeoCoord position, Context context, double scale) {
		// Concatenating with "" makes a null text into the label "null", while the text field
		// keeps null.
		super("TextSymbol", "" + text, position, context);
		this.text = text;
		this.paint = new PaintStyle();
		this.paint.setScale(scale);
		this.paint.setStrokeWidth(2);
		this.paint.setPaintColor(Color.BLACK);
		this.paint.setAntiAlias(true);
	}

	/**
	 * @return Text of the symbol.
	 */
	public String getText()
	{
		return this.text;
	}

}
