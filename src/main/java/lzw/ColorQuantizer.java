package lzw;

/**
 * Sets up a 256-entry colour network for a neural-net style quantizer.
 */
final class ColorQuantizer {
    protected int colorIndex;
    protected int[] bias = new int[256];
    protected int[] frequency = new int[256];
    protected int[] radius = new int[256];
    protected int[] radPower = new int[32];
    protected int sampleFactor;
    protected int learnRate;
    protected int[][] network;

    public ColorQuantizer(byte[] pixels, int sampleFactor) {
        this.sampleFactor = sampleFactor;
        this.learnRate = 10;
        this.network = new int[256][];

        for(int index = 0; index < 256; index++) {
            int[] entry = new int[4];
            this.network[index] = entry;
            // Spreads the entries evenly over 0..4095: index 128 gives 2048 for each of the three
            // colour channels.
            int value = (index << 12) / 256;
            entry[2] = value;
            entry[1] = value;
            entry[0] = value;
            this.radius[index] = 256;
            this.frequency[index] = 0;
        }

    }
}
