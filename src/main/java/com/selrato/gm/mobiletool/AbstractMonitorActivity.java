/*
 * Base for monitor screens that lay out a number of equal cells in a grid. getIdealLayout scores
 * each column count from one to the element count by how close its cell aspect ratio (height over
 * width) comes to a target, and returns the best rows and columns.
 */
package com.selrato.gm.mobiletool;

import android.annotation.SuppressLint;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractMonitorActivity extends AppBasicActivity {

    protected static class LayoutRowColInfo {
        public int numRow;
        public int numCol;

        public LayoutRowColInfo(int numRow, int numCol) {
            this.numRow = numRow;
            this.numCol = numCol;
        }
    }

    // Picks the column count whose cell aspect ratio comes closest to idealRatio
    @SuppressLint("UseSparseArrays")
    protected LayoutRowColInfo getIdealLayout(double idealRatio, int numElement, int height, int width, boolean horizontal) {
        final Map<Integer, Double> colMatchingMap = new HashMap<Integer, Double>();

        int numCol;
        int numRow;
        double baseRatio;
        double matching;
        int c;
        // Example: 5 cells, height 400, width 600, ratio 1; 1 column gives 5 rows of 80 by 600
        // (0.13), 2 gives 0.44, 3 gives 2 rows of 200 by 200 (1.0), 4 gives 0.75, 5 gives 0.3, so
        // 2 rows by 3 columns wins.
        for(c = 1; c <= numElement; c++) {
            numCol = c;
            numRow = (int)Math.ceil((double)numElement / (double)numCol);
            baseRatio = ((double)height / (double)numRow) / ((double)width / (double)numCol);
            // For positive sizes the score is the smaller ratio over the larger, in (0, 1] with 1
            // a perfect fit, so cells too tall and too wide are penalized alike.
            if(baseRatio < idealRatio) {
                matching = baseRatio / idealRatio;
            } else {
                matching = idealRatio / baseRatio;
            }
            // Since rows is a ceiling, blank cells are always fewer than columns, so in horizontal
            // mode each count qualifies; otherwise the blank cells must number fewer than the
            // rows.
            if(numCol * numRow - numElement < (horizontal ? numCol : numRow)) {
                colMatchingMap.put(numCol, matching);
            }
        }
        double bestMatching = 0.0d;
        int bestCol = 0;
        for(int key : colMatchingMap.keySet()) {
            // Strictly greater, so on a tie the key met first in the map's iteration keeps the
            // spot.
            if(colMatchingMap.get(key) > bestMatching) {
                bestMatching = colMatchingMap.get(key);
                bestCol = key;
            }
        }
        // No score above zero, as with no elements or a zero height, falls back to one column;
        // zero elements then give zero rows.
        if(bestCol == 0)
            bestCol = 1;
        numRow = (int)Math.ceil((double)numElement / bestCol);
        return new LayoutRowColInfo(numRow, bestCol);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
