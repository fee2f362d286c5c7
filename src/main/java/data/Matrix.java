package data;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Matrix class
 */
class Matrix {
	/** values */
  private final double[][] z;
  /** number of rows */
  private final int m;
  /** number of columns */
  private final int n;

  /**
   * Constructor
   * @param z
   */
  public Matrix(double[][] z) {
      // The assertions run only when assertions are enabled. The rows are copied, so later changes
      // to the caller's array do not affect this matrix.
      assert z.length > 0;
      m = z.length;
      n = z[0].length;
      assert n > 0;
      for (int i = 0; i < m; i++) assert z[i].length == n;
      this.z = new double[m][n];
      for (int i = 0; i < m; i++)
          for(int j = 0; j < n; j++)
              this.z[i][j] = z[i][j];
  }
  
  /**
   * return value
   * @param i
   * @param j
   * @return the value
   */
  public double get(int i, int j) {
      assert i >= 0 && i < m && j >= 0 && j < n;
      return z[i][j];
  }

  /**
   * Scaling
   * @param s
   * @return scaled Matrix
   */
  public Matrix scale(double s) {
      // Copying through a new Matrix gives an array that can be changed without touching this one.
      double[][] nz = new Matrix(this.z).z;
      for (int i = 0; i < m; i++)
          for (int j = 0; j < n; j++)
              nz[i][j] *= s;
      return new Matrix(nz);
  }

  /**
   * transpose this matrix
   * @return transposed Matrix
   */
  public Matrix t() {
      double[][] nz = new double[n][m];
      for (int i = 0; i < m; i++)
          for (int j = 0; j < n; j++)
              nz[j][i] = z[i][j];
      return new Matrix(nz);
  }
  
  /** gives the determinant */
  public double det() {
      // This uses cofactor expansion along the first column, which costs O(n!) and is intended for
      // small matrices such as the 3x3 one in QuadraticFit.
      assert m == n;  // Not square matrix
      if (m == 1) return z[0][0];
      double sum = 0;
      for (int idel = 0; idel < m; idel++) {
          double[][] nz = new double[m - 1][n - 1];
          for (int i = 0; i < m - 1; i++)
              for (int j = 0; j < n - 1; j++)
                  nz[i][j] = z[i >= idel ? i + 1 : i][j + 1];
          // The sign is +1 for even rows and -1 for odd rows. For [[a,b],[c,d]] this gives a*d -
          // c*b.
          sum += z[idel][0] * ( 1 - idel % 2 * 2 ) * new Matrix(nz).det();
      }
      return sum;
  }
  
  /**
   * @return the inverted Matrix
   */
  public Matrix inverse() {
      // This is Cramer's rule. Only an exact zero determinant is caught, and a nearly singular
      // matrix gives very large entries.
      double det = det();
      assert det != 0; // Singular matrix
      double[][] nz = new double[m][n];
      for (int i = 0; i < m; i++)
          for (int j = 0; j < n; j++) {
              double[][] subz = new Matrix(z).z;
              // Column i is replaced by the unit vector e_j; its determinant divided by det is
              // entry (i, j) of the inverse.
              for (int irep = 0; irep < m; irep++) subz[irep][i] = (irep == j) ? 1 : 0;
              nz[i][j] = new Matrix(subz).det() / det;
          }
      return new Matrix(nz);
  }
  
  /** Addition
   * @param that Matrix to add
   * @return result
   */
  public Matrix add(Matrix that) {
      assert this.m == that.m && this.n == that.n; // Addition of different matrices not defined
      double[][] nz = new Matrix(this.z).z;
      for (int i = 0; i < m; i++)
          for (int j = 0; j < n; j++)
              nz[i][j] += that.z[i][j];
      return new Matrix(nz);
  }
  
  /** Subtraction
   * @param that Matrix to sub
   * @return result
   */
  public Matrix sub(Matrix that) {
      return add(that.scale(-1));
  }
  
  /** MUltiplication
   * @param that Matrix to multiply
   * @return result
   */
  public Matrix mult(Matrix that) {
      assert this.n == that.m; // inner dimensions must match
      double[][] nz = new double[this.m][that.n];
      for (int i = 0; i < this.m; i++)
          for (int j = 0; j < that.n; j++) {
              double sum = 0;
              for (int k = 0; k < this.n; k++) sum += this.z[i][k] * that.z[k][j];
              nz[i][j] = sum;
          }
      return new Matrix(nz);
  }
  
  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
	  String s = "";
	  for (int i = 0; i < m; i++) {
		  for (int j = 0; j < n; j++) {
			  s += round(z[i][j], 2) + "\t";
		  }
		  s += "\n";
	  }
	  return s;
  } 
  
  /** round helper */
  private String round(double d, int p) {
    // MathContext(p) keeps p significant digits, not decimal places: 1234.5 becomes 1200.0 and
    // 0.012345 becomes 0.012. A NaN or infinite d makes BigDecimal throw NumberFormatException.
    return (new BigDecimal(d)).round(new MathContext(p)).doubleValue() + "";
  }
  
  /**
   * @param rows
   * @return matrix
   */
  public static Matrix mat(double[]... rows) {return new Matrix(rows);}
  
  /** fac function */
  public static Matrix vec(double... elems) {
      // This builds a column vector with elems.length rows and one column.
      double[][] nz = new double[elems.length][1];
      for (int i = 0; i < elems.length; i++) nz[i][0] = elems[i];
      return new Matrix(nz);
  }
}
