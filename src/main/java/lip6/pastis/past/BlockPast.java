package lip6.pastis.past;

import lip6.pastis.block.Block;

import rice.p2p.past.PastContent;

public interface BlockPast extends PastContent {

    /**
     * get the block
     * 
     * @return the block
     */
    public Block getBlock();

}
