/*
 * Checks that the bounding box calls widen the second array in place to cover the first.
 */
package oracle.spatial.wfs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class WFSUtilBoundingBoxTest {
    @Test
    void boundedByIsTheUnionOfTheBoxes() {
        // Takes the smallest lower and largest upper corner values: {0,0,2,3} with {1,-1,5,2}
        // gives {0,-1,5,3}; the 3D call does the same over six values.
        double[] min = {0, 0, 2, 3};
        WFSUtil.computeMinBoundingBox(new double[] {1, -1, 5, 2}, min, false, 4326, 2);
        assertArrayEquals(new double[] {0, -1, 5, 3}, min);

        double[] min3 = {0, 0, 0, 1, 1, 1};
        WFSUtil.computeMinBoundingBox3D(new double[] {-1, 0.5, 0, 0.5, 2, 4}, min3, false, 4326);
        assertArrayEquals(new double[] {-1, 0, 0, 1, 2, 4}, min3);
    }
}
