/*
 * Provides a JSpinner whose number editor uses French-locale symbols, with a comma as the decimal
 * separator and a space between digit groups. A main method shows it in a window with the value
 * 1e9.
 */
package heps.epics.plcparser.view;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JFrame;
import javax.swing.JSpinner;

/**
 * This class allows to change the digit grouping for BigInteger Spinner.
 *
 *
 */
public class FrenchBigIntegerSpinner extends JSpinner {
	
	
	/**
	 * Shared by every instance; the static block below adjusts it once when the class loads,
	 * before any constructor runs.
	 */
	private static final DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Locale.FRENCH);
	private static final long serialVersionUID = 5149392840782374923L;
		
	static{
		 decimalFormatSymbols.setDecimalSeparator(',');
		 decimalFormatSymbols.setGroupingSeparator(' ');

	}
	
	public FrenchBigIntegerSpinner() {
		super();

		// Only the symbols of the editor's DecimalFormat are swapped, so grouping size and
		// fraction digits still come from the editor's own pattern.
		JSpinner.NumberEditor editor = new JSpinner.NumberEditor(this) ;
		DecimalFormat format = editor.getFormat();
		format.setDecimalFormatSymbols(decimalFormatSymbols);
		setEditor(editor);
	}

	public static void main(String[] args) {
		// Test
		JFrame frame = new JFrame("FrenchNumberSpinner test");
		frame.setSize(500,100) ;
		Double dvalue = 1e9;
		// The spinner must be displayed in french format (123 456,78)

		char patternSeparator = decimalFormatSymbols.getPatternSeparator();
		System.out.println("patternSeparator ="+patternSeparator);
		char decimalSeparator = decimalFormatSymbols.getDecimalSeparator(); // return a comma
		System.out.println("Decimal sep="+decimalSeparator);

		char groupingSeparator = decimalFormatSymbols.getGroupingSeparator(); // return a space
		System.out.println("Grouping sep="+groupingSeparator);
		
		FrenchBigIntegerSpinner frenchBigIntegerSpinner = new FrenchBigIntegerSpinner();
		frenchBigIntegerSpinner.setValue(dvalue);
		frame.setContentPane(frenchBigIntegerSpinner);
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);


	}

}
