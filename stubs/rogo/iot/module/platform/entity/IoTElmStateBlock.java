// Stand-in for the platform SDK's state of one element: up to eight value blocks, null when unset.
package rogo.iot.module.platform.entity;

public class IoTElmStateBlock {
    private final int[][] blocks = new int[8][];

    public IoTElmStateBlock(int[]... blocks) {
        System.arraycopy(blocks, 0, this.blocks, 0, blocks.length);
    }

    public int[] getB0() { return blocks[0]; }
    public int[] getB1() { return blocks[1]; }
    public int[] getB2() { return blocks[2]; }
    public int[] getB3() { return blocks[3]; }
    public int[] getB4() { return blocks[4]; }
    public int[] getB5() { return blocks[5]; }
    public int[] getB6() { return blocks[6]; }
    public int[] getB7() { return blocks[7]; }
}
