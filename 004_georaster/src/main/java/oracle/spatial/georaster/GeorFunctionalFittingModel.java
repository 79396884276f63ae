package oracle.spatial.georaster;

import java.util.Vector;

/**
 * The functional fitting (rational polynomial) georeferencing model:
 * row = RowOff + RowScale * P(X,Y,Z)/Q(X,Y,Z) and column = ColumnOff + ColumnScale * R(X,Y,Z)/S(X,Y,Z),
 * with X = (x - XOff)/XScale, Y = (y - YOff)/YScale, Z = (z - ZOff)/ZScale.
 * Each polynomial is a Vector laid out [pType, nVars, order, nCoefficients, c0, c1, ...]; its terms
 * X^a*Y^b*Z^c (a+b+c &lt;= order, over its nVars variables X, Y, Z) are ordered by total degree, then by
 * falling a, then by falling b: 1, X, Y, (Z), X^2, XY, (XZ), Y^2, ...
 */
public class GeorFunctionalFittingModel
{
	/**
	 * Any field may stay null. The transforms then use offset 0 and scale 1 in its place.
	 */
	private Double m_rowOff;
	private Double m_rowScale;
	private Double m_columnOff;
	private Double m_columnScale;
	private Double m_columnRMS;
	private Double m_xOff;
	private Double m_xScale;
	private Double m_yOff;
	private Double m_yScale;
	private Double m_zOff;
	private Double m_zScale;
	private Double m_totalRMS;
	private Double m_rowRMS;
	private Vector m_rowNumerator;
	private Vector m_rowDenominator;
	private Vector m_colNumerator;
	private Vector m_colDenominator;

	public GeorFunctionalFittingModel()
	{
	}

	public Double getRowOff()
	{
		return m_rowOff;
	}

	public void setRowOff(Double value)
	{
		m_rowOff = value;
	}

	public Double getRowScale()
	{
		return m_rowScale;
	}

	public void setRowScale(Double value)
	{
		m_rowScale = value;
	}

	public Double getColumnOff()
	{
		return m_columnOff;
	}

	public void setColumnOff(Double value)
	{
		m_columnOff = value;
	}

	public Double getColumnScale()
	{
		return m_columnScale;
	}

	public void setColumnScale(Double value)
	{
		m_columnScale = value;
	}

	public Double getColumnRMS()
	{
		return m_columnRMS;
	}

	public void setColumnRMS(Double value)
	{
		m_columnRMS = value;
	}

	public Double getXOff()
	{
		return m_xOff;
	}

	public void setXOff(Double value)
	{
		m_xOff = value;
	}

	public Double getXScale()
	{
		return m_xScale;
	}

	public void setXScale(Double value)
	{
		m_xScale = value;
	}

	public Double getYOff()
	{
		return m_yOff;
	}

	public void setYOff(Double value)
	{
		m_yOff = value;
	}

	public Double getYScale()
	{
		return m_yScale;
	}

	public void setYScale(Double value)
	{
		m_yScale = value;
	}

	public Double getZOff()
	{
		return m_zOff;
	}

	public void setZOff(Double value)
	{
		m_zOff = value;
	}

	public Double getZScale()
	{
		return m_zScale;
	}

	public void setZScale(Double value)
	{
		m_zScale = value;
	}

	public Double getTotalRMS()
	{
		return m_totalRMS;
	}

	public void setTotalRMS(Double value)
	{
		m_totalRMS = value;
	}

	public void setRowRMS(Double value)
	{
		m_rowRMS = value;
	}

	public Vector getRowNumerator()
	{
		return m_rowNumerator;
	}

	public void setRowNumerator(Vector value)
	{
		m_rowNumerator = value;
	}

	public Vector getRowDenominator()
	{
		return m_rowDenominator;
	}

	public void setRowDenominator(Vector value)
	{
		m_rowDenominator = value;
	}

	public Vector getColNumerator()
	{
		return m_colNumerator;
	}

	public void setColNumerator(Vector value)
	{
		m_colNumerator = value;
	}

	public Vector getColDenominator()
	{
		return m_colDenominator;
	}

	public void setColDenominator(Vector value)
	{
		m_colDenominator = value;
	}

	/** Model coordinate (x, y) to cell coordinate {row, column}. */
	public double[] directTransform2D(double x, double y)
	{
		// Z is fixed at 0, so any Z terms drop out, and ZOff and ZScale are not used.
		return direct(normalize(x, m_xOff, m_xScale), normalize(y, m_yOff, m_yScale), 0);
	}

	/** Model coordinate (x, y, z) to cell coordinate {row, column}. */
	public double[] directTransform3D(double x, double y, double z)
	{
		return direct(normalize(x, m_xOff, m_xScale), normalize(y, m_yOff, m_yScale), normalize(z, m_zOff, m_zScale));
	}

	/** Cell coordinate (row, column) to model coordinate {x, y}. */
	public double[] inverseTransform2D(double row, double column)
	{
		return inverse(row, column, null);
	}

	/** Cell coordinate (row, column) at the model height z to model coordinate {x, y}. */
	public double[] inverseTransform3D(double row, double column, double z)
	{
		// The boxed height marks the 3D case, because inverse() reads a null z as 2D.
		return inverse(row, column, new Double(z));
	}

	private static double value(Double d, double dflt)
	{
		// A null parameter falls back to the default, so a model without offsets or scales still
		// evaluates.
		return d == null ? dflt : d.doubleValue();
	}

	private static double normalize(double v, Double off, Double scale)
	{
		// Example: v = 15, off = 10, scale = 5 gives 1. A scale of 0 gives Infinity or NaN, which
		// passes on into the result.
		return (v - value(off, 0)) / value(scale, 1);
	}

	private double[] direct(double X, double Y, double Z)
	{
		// All four polynomials must be set, because a null Vector throws NullPointerException in
		// evaluate(). A denominator of 0 gives Infinity or NaN.
		double row = value(m_rowOff, 0) + value(m_rowScale, 1) * evaluate(m_rowNumerator, X, Y, Z) / evaluate(m_rowDenominator, X, Y, Z);
		double column = value(m_columnOff, 0) + value(m_columnScale, 1) * evaluate(m_colNumerator, X, Y, Z) / evaluate(m_colDenominator, X, Y, Z);
		return new double[] {row, column};
	}

	/** Evaluates one polynomial of the [pType, nVars, order, nCoefficients, c0, ...] layout at (X, Y, Z). */
	private static double evaluate(Vector p, double X, double Y, double Z)
	{
		// Elements 0 (pType) and 3 (nCoefficients) are never read. The Vector's size bounds the
		// coefficients. Any Number type works, Integer or Double.
		int nVars = ((Number) p.elementAt(1)).intValue();
		int order = ((Number) p.elementAt(2)).intValue();
		// Variables beyond nVars are zeroed and their terms skipped, so nVars = 2 ignores Z even
		// in a 3D transform.
		double[] vars = {nVars > 0 ? X : 0, nVars > 1 ? Y : 0, nVars > 2 ? Z : 0};
		double sum = 0;
		// Coefficients start after the four header entries.
		int index = 4;
		for (int degree = 0; degree <= order; degree++)
			for (int a = degree; a >= 0; a--)
				for (int b = degree - a; b >= 0; b--)
				{
					int c = degree - a - b;
					// only the terms of the polynomial's own variables
					if ((a > 0 && nVars < 1) || (b > 0 && nVars < 2) || (c > 0 && nVars < 3))
						continue;
					// If there are fewer coefficients than terms, the missing ones count as zero.
					// Coefficients beyond the last term of the order are ignored.
					if (index >= p.size())
						return sum;
					// Math.pow(0, 0) is 1, so the constant term holds even for zeroed variables.
					// Example: [1, 2, 1, 3, 100, 0, -2] at X = 1, Y = 2 gives 100 + 0*1 - 2*2 =
					// 96.
					sum += ((Number) p.elementAt(index++)).doubleValue() * Math.pow(vars[0], a) * Math.pow(vars[1], b) * Math.pow(vars[2], c);
				}
		return sum;
	}

	/**
	 * Solves the direct transform for (x, y) with Newton's method and a numerical Jacobian, from
	 * (XOff, YOff), until the step is below 1e-9 of XScale/YScale or after 50 steps.
	 */
	private double[] inverse(double row, double column, Double z)
	{
		// Absolute values keep the step sizes and tolerances positive for a negative scale.
		double xScale = Math.abs(value(m_xScale, 1)), yScale = Math.abs(value(m_yScale, 1));
		// The start is the model point where the normalized X and Y are both 0.
		double x = value(m_xOff, 0), y = value(m_yOff, 0);
		// Forward differences step by 1e-6 of the scale. For example, XScale 1000 gives hx =
		// 0.001.
		double hx = 1e-6 * xScale, hy = 1e-6 * yScale;
		for (int step = 0; step < 50; step++)
		{
			double[] f = at(x, y, z);
			double fr = f[0] - row, fc = f[1] - column;
			// Each step costs three direct transforms: one at the point, one shifted in x and one
			// shifted in y.
			double[] fx = at(x + hx, y, z), fy = at(x, y + hy, z);
			double a = (fx[0] - f[0]) / hx, b = (fy[0] - f[0]) / hy;
			double c = (fx[1] - f[1]) / hx, d = (fy[1] - f[1]) / hy;
			double det = a * d - b * c;
			// A singular Jacobian ends the search with the current estimate and throws nothing.
			if (det == 0)
				break;
			// Cramer's rule solves [[a, b], [c, d]] * (dx, dy) = (fr, fc).
			double dx = (d * fr - b * fc) / det;
			double dy = (a * fc - c * fr) / det;
			x -= dx;
			y -= dy;
			// With XScale 1000 this stops once the x step is below 1e-6 model units.
			if (Math.abs(dx) < 1e-9 * xScale && Math.abs(dy) < 1e-9 * yScale)
				break;
		}
		// The last estimate is returned even if 50 steps did not converge, and the caller cannot
		// tell.
		return new double[] {x, y};
	}

	private double[] at(double x, double y, Double z)
	{
		return z == null ? directTransform2D(x, y) : directTransform3D(x, y, z.doubleValue());
	}
}
