/*
 * Stores up to 20 samples in parallel arrays and estimates a velocity per second from a chosen
 * subset of them. fitVelocity reads values through indices, using indices[0] as the reference
 * sample, so the caller fills indices and chooses the values array, such as positions or offsets.
 * Every call reuses the normalMatrix scratch array, so one instance must not be fitted from two
 * threads at once.
 */
package com.valvivik.scrcpy.bluetoothmouse;

public final class MotionVelocityEstimator {
    private static final int HISTORY_SIZE = 20;
    public final long[] timestamps = new long[HISTORY_SIZE];
    public final double[] positions = new double[HISTORY_SIZE];
    public final double[] offsets = new double[HISTORY_SIZE];
    public final int[] indices = new int[HISTORY_SIZE];
    public final double[][] normalMatrix = new double[3][4];
    public final VelocityVector helper = new VelocityVector();
    public int nextIndex;
    public int sampleCount;

    // 以首个样本为时间原点做二次最小二乘拟合，返回一次项系数（每秒）。
    public final double fitVelocity(double[] values, int samples) {
        // With two samples the result is a plain difference quotient, and indices[0] must be the
        // later one. For example, values 10 and 4 taken 16 ms apart give (10-4)/0.016 = 375 per
        // second. A zero or negative time gap returns NaN.
        if (samples == 2) {
            double timeDeltaNs = (timestamps[indices[0]] - timestamps[indices[1]]) * 1e-9;
            return (timeDeltaNs > 0.0) ? (values[indices[0]] - values[indices[1]]) / timeDeltaNs : Double.NaN;
        }
        double n = samples;
        double sumT = 0, sumT2 = 0, sumT3 = 0, sumT4 = 0;
        double sumV = 0, sumTV = 0, sumT2V = 0;
        long t0 = timestamps[indices[0]];
        for (int i = 0; i < samples; i++) {
            // Times are in milliseconds relative to indices[0], so older samples get negative t
            // and the power sums stay small.
            double t = (timestamps[indices[i]] - t0) * 1e-6;
            double t2 = t * t;
            sumT += t;
            sumT2 += t2;
            sumT3 += t2 * t;
            sumT4 += t2 * t2;
            sumV += values[indices[i]];
            sumTV += t * values[indices[i]];
            sumT2V += t2 * values[indices[i]];
        }
        // These rows are the normal equations of v = a + b·t + c·t², written as an augmented 3×4
        // matrix.
        normalMatrix[0][0] = n; normalMatrix[0][1] = sumT; normalMatrix[0][2] = sumT2; normalMatrix[0][3] = sumV;
        normalMatrix[1][0] = sumT; normalMatrix[1][1] = sumT2; normalMatrix[1][2] = sumT3; normalMatrix[1][3] = sumTV;
        normalMatrix[2][0] = sumT2; normalMatrix[2][1] = sumT3; normalMatrix[2][2] = sumT4; normalMatrix[2][3] = sumT2V;
        // Uses Gauss-Jordan elimination with partial pivoting. A pivot below 1e-12 means the
        // system is singular and NaN is returned, as when fewer than three distinct times are
        // present, a single sample included.
        for (int column = 0; column < 3; column++) {
            int pivot = column;
            for (int row = pivot + 1; row < 3; row++) {
                if (Math.abs(normalMatrix[row][column]) > Math.abs(normalMatrix[pivot][column])) pivot = row;
            }
            if (Math.abs(normalMatrix[pivot][column]) < 1e-12) return Double.NaN;
            if (pivot != column) { double[] temp = normalMatrix[pivot]; normalMatrix[pivot] = normalMatrix[column]; normalMatrix[column] = temp; }
            double pivotValue = normalMatrix[column][column];
            for (int c = column; c < 4; ++c) normalMatrix[column][c] /= pivotValue;
            for (int row = 0; row < 3; ++row) {
                if (row == column) continue;
                double multiplier = normalMatrix[row][column];
                for (int c = column; c < 4; ++c) normalMatrix[row][c] -= normalMatrix[column][c] * multiplier;
            }
        }
        // After elimination column 3 holds a, b and c. b is per millisecond, so multiplying by
        // 1000 gives a rate per second, and any non-finite coefficient yields NaN.
        return (isFinite(normalMatrix[0][3]) && isFinite(normalMatrix[1][3]) && isFinite(normalMatrix[2][3])) ? normalMatrix[1][3] * 1000.0 : Double.NaN;
    }

    public static boolean isFinite(double v) {
        return !Double.isNaN(v) && !Double.isInfinite(v);
    }
}
