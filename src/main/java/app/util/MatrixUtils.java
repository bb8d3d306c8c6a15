/*
 * Static helpers on double[][] matrices and on double and float arrays: random and identity
 * creation, elementwise arithmetic, matrix and vector products, transpose, in-place inversion,
 * copies and conversions. Most methods return new arrays and leave their inputs as they were;
 * invert, applyMinimum and roundDecimals write into the array passed in. Matrices are read as
 * rectangular, with the column count taken from row 0. Shape checks vary: some methods throw on a
 * mismatch, while others rely on array bounds.
 */
package app.util;

public class MatrixUtils {

    // Create a new Matrix of inputed dimencion with random values
    public static double[][] createRandomMatrix(int row, int col) {
        // Math.random gives each entry a value in [0, 1).
        double[][] M = new double[row][col];
        for (int i = 0; i < row; i++) {
            for (int j = 0; j < col; j++) {
                M[i][j] = Math.random();
            }
        }
        return M;
    }

    // Calculate dot product of two vectors
    public static double dotProduct(double U[], double V[]) {
        // Empty vectors give 0.
        double sum=0;
        if (U.length != V.length)
            throw new RuntimeException("Illegal vector dimensions.");
        for (int i = 0; i < U.length; i++) {
            sum += U[i] * V[i];
        }
        return sum;
    }

    public static double[][] transpose(double[][] M) {
        int row = M.length;
        // The column count comes from row 0, so an empty outer array fails here.
        int col = M[0].length;
        double[][] Mt = new double[col][row];
        for(int i=0; i<row; i++) for(int j=0; j<col; j++) Mt[j][i] = M[i][j];
        return Mt;
    }

    /**
     * No shape check is done; B must be at least A's size, and any extra entries in B are ignored.
     */
    public static double[][] subtractMatrices(double[][] A, double[][] B) {
        int row = A.length;
        int col = A[0].length;
        double[][] C = new double[row][col];

        for(int i=0; i<row; i++) {
            for(int j=0; j<col; j++) {
                C[i][j] = A[i][j] - B[i][j];
            }
        }
        return C;
    }

    // Convert vector to column matrix
    public static double[][] columnVector(double[] V) {
        // Gives an n x 1 matrix, one element per row.
        double[][] VV = new double[V.length][1];
        for(int i=0; i<V.length; i++) VV[i][0]=V[i];
        return VV;
    }

    /**
     * Gives a 1 x n matrix holding the whole vector in its single row.
     */
    public static double[][] rowVector(double[] V) {
        double[][] VV = new double[1][V.length];
        for(int i=0; i<V.length; i++) VV[0][i]=V[i];
        return VV;
    }

    // Create a new identity MxM identity Matrix
    public static double[][] identityMatrix(int n) {
        // A new array is all zeros, so only the diagonal has to be set.
        double[][] M = new double[n][n];
        for (int i=0;i<n;i++)
                M[i][i]=1.0;
        return M;
    }

    // Inverse of a Matrix
    public static void invert(double a[][]) {
        int n=a.length;
        int row[]=new int[n];
        int col[]=new int[n];
        double temp[]=new double[n];
        if (a[0].length !=n)
            System.out.println("Error in Matrix.invert, inconsistent array sizes.");
        int k;
        // Both permutations start as the identity.
        for (k=0;k<n;k++) {
            row[k]=k;
            col[k]=k;
        }
        for (k=0;k<n;k++) {
            double max = a[row[k]][col[k]];
            int i = k;
            int j = k;
            int p;
            int q;
            // Only rows and columns not yet reduced (index k and above) are searched for the
            // largest-magnitude pivot.
            for (p=k;p<n;p++) {
                for (q=k;q<n;q++) {
                    if (Math.abs(max)<Math.abs(a[row[p]][col[q]])) {
                        max=a[row[p]][col[q]];
                        i=p;
                        j=q;
                    }
                }
            }
            // A pivot below 1e-10 in magnitude counts as singular, and there is no inverse to
            // give; a is then already partly transformed, so the caller's contents are lost.
            if (Math.abs(max)<1.0e-10) {
                throw new ArithmeticException("Matrix is singular !");
            }
            // Swapping the permutation entries moves the chosen pivot to step k without moving any
            // array data.
            int temprow=row[k];
            row[k]=row[i];
            row[i]=temprow;
            int tempcol=col[k];
            col[k]=col[j];
            col[j]=tempcol;
            int ii=row[k];
            int jj=col[k];
            // The pivot cell is replaced by its reciprocal, which the lines below use as the scale
            // factor.
            a[ii][jj]=1.0/a[ii][jj];
            // The pivot row is scaled by the reciprocal, skipping the pivot cell, which is already
            // done.
            for (j=0;j<n;j++) {
                if (j!=k)
                    a[ii][col[j]]=a[ii][col[j]]*a[ii][jj];
            }
            // Each other row has the scaled pivot row removed, and its pivot-column entry becomes
            // minus itself times the reciprocal, which builds the inverse in the same cells.
            for (i=0;i<n;i++) {
                if (k!=i) {
                    for (j=0;j<n;j++) {
                        if (k!=j)
                            a[row[i]][col[j]]=a[row[i]][col[j]]-a[row[i]][col[k]]*a[row[k]][col[j]];
                    }
                    a[row[i]][col[k]]=-a[row[i]][col[k]]*a[row[k]][col[k]];
                }
            }
        }
        // Columns are put back in order: row p of the permuted column k goes to position col[p].
        for (k=0;k<n;k++) {
            for (int p=0;p<n;p++)
                temp[col[p]]=a[row[p]][k];
            for (int q=0;q<n;q++)
                a[q][k]=temp[q];
        }
        // Rows are put back in order in the same way through row.
        for (k=0;k<n;k++) {
            for (int p=0;p<n;p++)
                temp[row[p]]=a[k][col[p]];
            for (int q=0;q<n;q++)
                a[k][q]=temp[q];
        }
    }

    // Multiply 2 matrices
    public static double[][] multiplyMatrices(double[][] A, double[][] B) {
        int i, j, k;
        int ma = A.length;
        int na = A[0].length;
        int mb = B.length;
        int nb = B[0].length;
        double[][] C;
        if (mb != na) throw new RuntimeException("Illegal matrix dimensions.");
        else {
            C = new double[ma][nb];
            for (i = 0; i < ma; i++) {
                for (j = 0; j < nb; j++) {
                    for (k = 0; k < na; k++) {
                        C[i][j] = C[i][j] + A[i][k] * B[k][j];
                    }

                }
            }
            return C;
        }

    }

    /**
     * An empty array gives 0.
     */
    public static double sum(double[] A) {
        double sum = 0;
        for(double each: A) sum+=each;
        return sum;
    }


    /**
     * No shape check is done; B needs at least A's rows and columns.
     */
    public static double[][] addMatrices(double[][] A, double[][] B) {
        int row = A.length;
        int col = A[0].length;
        double C[][] = new double[row][col];
        for(int i=0; i<row; i++) for(int j=0; j<col; j++) C[i][j] = A[i][j] + B[i][j];
        return C;
    }

    /**
     * Matrix times column vector: each c[i] is the dot product of row i with b, so the result has
     * one entry per row of a.
     */
    public static double[] multiplyVector(double[][] a, double[] b) {
        int i, j;
        int ma = a.length;
        int na = a[0].length;
        int mb = b.length;
        double [] c;
        if (mb != na) throw new RuntimeException("Illegal matrix dimensions.");
        else {
            c = new double[ma];
            for (i = 0; i < ma; i++) {
                for (j = 0; j < na; j++) {
                    c[i] = c[i] + a[i][j] * b[j];
                }
            }
            return c;
        }
    }

    public static double[] multiplyElementwise(double[] A, double[] B) {
        if(A.length!=B.length) throw new IllegalArgumentException("a.length must equal to b.length");
        double C[] = new double[A.length];
        for(int i=0; i<A.length; i++) C[i] = A[i] * B[i];
        return C;
    }

    /**
     * Each new row is sized from A's row, and += onto the zero-filled row is the same as
     * assignment.
     */
    public static double[][] scaleMatrix(double[][] A, double factor) {
        int row = A.length;
        int col = A[0].length;

        double B[][] = new double[row][];

        for(int i=0; i<row; i++) {
            B[i] = new double[A[i].length];
            for(int j=0; j<col; j++) {
                B[i][j] += A[i][j] * factor;
            }
        }
        return B;
    }

    /**
     * Starts from a[0], so an empty array throws ArrayIndexOutOfBoundsException.
     */
    public static double max(double[] a) {
        double max = a[0];
        for(double each: a) if(max<each) max = each;
        return max;
    }

    /**
     * Row vector times matrix: C[i] sums B[j]*A[j][i], so B of length 2 and a 2x3 A give 3 values.
     */
    public static double[] multiplyRowVector(double[] B, double[][] A) {
        int i, j;
        int ma = A.length;
        int na = A[0].length;
        int mb = B.length;
        double [] C;
        if (mb != ma) throw new RuntimeException("Illegal matrix dimensions.");
        else {
            C = new double[na];
            for (i = 0; i < na; i++) {
                for (j = 0; j < ma; j++) {
                    C[i] = C[i] + A[j][i] * B[j];
                }
            }
            return C;
        }

    }

    /**
     * Copies the first dim1 rows and dim2 columns into a new dim1 x dim2 matrix.
     */
    public static double[][] copyTopLeft(double[][] A, int dim1, int dim2) {
        if(A.length<dim1) throw new IllegalArgumentException("rows must be greater than A.length");
        if(A[0].length<dim2) throw new IllegalArgumentException("columns must be greater than matrix A's column length");

        double[][] B = new double[dim1][dim2];
        for(int i=0; i<dim1; i++) System.arraycopy(A[i], 0, B[i], 0, dim2);
        return B;
    }

    /**
     * Deep copy keeping each row's own length, so jagged arrays keep their shape.
     */
    public static double[][] copyMatrix(double[][] A) {
        double B[][] = new double[A.length][];
        for(int i=0; i<A.length;i++) {
            B[i] = new double[A[i].length];
            for(int j=0; j<A[i].length;j++) {
                B[i][j] = A[i][j];
            }
        }
        return B;
    }

    /**
     * Raises each entry below min to min, in place.
     */
    public static void applyMinimum(float vec[], float min) {
        for(int i=0; i<vec.length; i++) {
            vec[i] = Math.max(min, vec[i]);
        }
    }

    /**
     * Sums in double; an empty array gives 0.0/0, which is NaN.
     */
    public static double mean(float vec[]) {
        double sum = 0;
        for(float each: vec) sum += each;
        return sum/vec.length;
    }

    /**
     * Rounds in place and returns the same array: 1.2345 with round 2 becomes 123.45, is rounded
     * to 123 and gives 1.23.
     */
    public static double[] roundDecimals(double[] V, int round) {
        for(int i=0; i<V.length; i++) {
            V[i] = Math.round(V[i]*Math.pow(10, round))/Math.pow(10, round);
        }
        return V;
    }

    /**
     * Copies length elements from start; a range past the end of init throws.
     */
    public static float[] subarray(float[] init, int start, int length) {
        float[] sub = new float[length];
        for(int i=0; i<length; i++) {
            sub[i] = init[start+i];
        }
        return sub;
    }

    /**
     * Double division does not throw on zero: x/0 gives an infinity and 0/0 gives NaN.
     */
    public static double[] divideElementwise(double[] A, double[] B) {
        if(A.length != B.length) throw new RuntimeException("vector mismatched");
        double[] C = new double[A.length];
        for(int i=0; i<A.length; i++) {
            C[i] = A[i] / B[i];
        }
        return C;
    }

    /**
     * An empty array gives NaN, as in the float version.
     */
    public static double  mean(double[] V) {
        double sum = 0;
        for(double each: V) sum += each;
        return sum / V.length;
    }

    /**
     * The assert runs only when assertions are enabled; the loop uses vector1's length, and the
     * sum of squares is kept in double, so (0,0) and (3,4) give 5.
     */
    public static double euclideanDistance(final float vector1[], final float vector2[]) {
        assert(vector1.length == vector2.length);
        double sum = 0;
        for(int i=0; i<vector1.length; i++) {
            sum+= Math.pow((vector1[i] - vector2[i]),2);
        }
        return Math.sqrt(sum);
    }

    /**
     * Row counts are checked, while widths come from row 0: a 2x2 A beside a 2x1 B gives a 2x3
     * result.
     */
    public static double[][] concatenateColumns(double A[][], double B[][]) {
        if(A.length != B.length) throw new IllegalArgumentException("A rows must equal B rows");
        double[][] C = new double[A.length][A[0].length + B[0].length];
        for(int i=0; i<A.length; i++) {
            int count=0;
            for(int j=0; j<A[0].length; j++) {
                C[i][j] = A[i][j];
                count++;
            }
            for(int j=0; j<B[0].length; j++) {
                C[i][count] = B[i][j];
                count++;
            }
        }
        return C;
    }

    public static float[] multiplyElementwise(float[] A, float[] B) {
        if(A.length!=B.length) throw new IllegalArgumentException("a.length must equal to b.length");
        float C[] = new float[A.length];
        for(int i=0; i<A.length; i++) C[i] = A[i] * B[i];
        return C;
    }

    /**
     * Narrowing to float may round each value.
     */
    public static float[] toFloatArray(double[] arr) {
        float[] ret = new float[arr.length];
        for(int i=0; i<arr.length; i++) {
            ret[i] = (float)arr[i];
        }
        return ret;
    }

    /**
     * Widening from float to double keeps each value exactly.
     */
    public static double[] toDoubleArray(float[] arr) {
        int length = arr.length;
        double[] double_arr = new double[length];
        for(int i=0; i<length; i++) {
            double_arr[i] = arr[i];
        }
        return double_arr;
    }
}
