/*
 * Keeps fixed-size records, each tagged with an integer id, in direct ByteBuffers of BLOCKSIZE
 * records each, and turns them into a read-only, id-grouped, compressed store. Subclasses call add
 * during a writing phase and fill the returned buffer. lock then sorts records by id, builds each
 * id's start index and run length, optionally restores per-id insertion order, and LZ4-compresses
 * every block. Afterwards ValueIterator subclasses walk one id's run, decompressing blocks on
 * demand through a small cache. add is rejected after lock, and iterators need lock to have run.
 */
package com.welrania.via.data.timedattribute;

import com.welrania.utils.collections.IntSet;
import com.welrania.utils.collections.LruCache;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.procedure.TIntIntProcedure;
import gnu.trove.procedure.TIntProcedure;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BlockStoredAttribute {

    private final static Logger log = LogManager.getLogger(BlockStoredAttribute.class);

    // number of records per block
    static final int BLOCKSIZE = 1048576;


	private boolean isLocked = false;
	private boolean isCompressed = false;
	/**
	 * Id of each record by record index; dropped once lock has indexed the runs.
	 */
	private TIntList idLookup = new TIntArrayList();
	/**
	 * With strict order, each record's 1-based sequence number among the records sharing its id.
	 */
	private TIntList idOrderLookup = null;

	/**
	 * Per-id count of records added so far, used to number them.
	 */
	private TIntIntMap idOrder = null;
	private List<ByteBuffer> data = new ArrayList<ByteBuffer>();
	private int currentBase = 0;
	private ByteBuffer currentBlock;
	private int itemCount = 0;
	/**
	 * After lock: id to first record index (an absent id gives -1), and id to record count.
	 */
	TIntIntMap idMap = null;
    TIntIntMap idLengthMap = null;
	final int structureSize;
	private final boolean strictOrder;

    // compression
    private final LZ4Compressor compressor = LZ4Factory.fastestInstance().fastCompressor();
    private final LZ4FastDecompressor decompressor = LZ4Factory.fastestInstance().fastDecompressor();
    private final LruCache<Integer,ByteBuffer> decompressedBlocks = new LruCache<Integer, ByteBuffer>(3);


	/**
	 * Without strict order, records sharing an id keep no particular relative order after lock.
	 */
	public BlockStoredAttribute(int bytesPerRecord) {
		this(bytesPerRecord,false);
	}
	
	public BlockStoredAttribute(int bytesPerRecord,boolean strictOrder) {
		this.structureSize = bytesPerRecord;
		this.strictOrder = strictOrder;

		if(strictOrder) {
            idOrder = new TIntIntHashMap();
            idOrderLookup = new TIntArrayList();
        }
	}

	/**
	 * Appends a record slot for id and returns its block positioned at the slot. The caller must
	 * write its structureSize bytes before the next add, which moves the same buffer's position.
	 */
	protected ByteBuffer add(int id) {
		if(isLocked) {
			throw new IllegalStateException();
		}
		int itemIdx = itemCount;
		itemCount++;


        idLookup.add(id);

        if(strictOrder) {
            // Puts 1 for a new id and otherwise increments; e.g. ids 7, 3, 7 get sequence numbers
            // 1, 1, 2.
            int cnt = idOrder.adjustOrPutValue(id,1,1);
            idOrderLookup.add(cnt);
        }

		// E.g. item 1048577 lands in block 1 at byte offset structureSize.
		int block = itemIdx/BLOCKSIZE;
		int index = itemIdx-block*BLOCKSIZE;
		currentBase = index*structureSize;
        currentBlock = getBlock(block);

		currentBlock.position(currentBase);
		return currentBlock;
	}
	
	/**
	 * The steps run in a fixed order: sort by id, index the runs, re-sort each run by sequence
	 * number, then compress. Compression must come last, because afterwards getBlock returns
	 * decompressed copies from the cache and changes to them are not written back.
	 */
	public final void lock() {


        preLock();
		
		isLocked = true;
		quickSort_byIndex(0, itemCount);
		collectIndices();

		idOrder = null;
		if(strictOrder) {
            idMap.forEachEntry(new TIntIntProcedure() {
				@Override
				public boolean execute(int key, int value) {
					int length = idLengthMap.get(key);
					// The quicksort is not stable, so each id's run is sorted again by sequence
					// number to restore insertion order.
					quickSort_byOrder(value,value+length);
					return true;
				}
			});
		}

		idOrderLookup = null;

        postLock();

        for(int i=0; i< data.size(); i++) {
            compressBlock(i);
        }


        isCompressed = true;
	}


    private void compressBlock(int i) {
        ByteBuffer buffer = data.get(i);
        // The whole block is compressed, including unused slots at the end of the last block, so
        // decompression can expect this fixed length.
        int origLength = structureSize * BLOCKSIZE;

        byte[] src = new byte[origLength];
        buffer.position(0);
        buffer.get(src);

        // compress data
        byte[] dest =  compressor.compress(src);
        ByteBuffer compressedBlock = ByteBuffer.allocateDirect(dest.length);
        compressedBlock.put(dest);

        data.set(i,compressedBlock);
        log.debug("compression stats: " + i + " orig = " + buffer.capacity() + "  compressed = " + dest.length);
    }

    private ByteBuffer decompressBlock(int i) {
        // The original size is not stored. It is always structureSize*BLOCKSIZE, which the fast
        // decompressor needs as the output size.
        int origLength = structureSize * BLOCKSIZE;

        ByteBuffer buffer = data.get(i);
        buffer.position(0);
        ByteBuffer dest = ByteBuffer.allocateDirect(origLength);
        dest.position(0);
        decompressor.decompress(buffer,dest);

        return dest;
    }

    protected void preLock() {

    }

    protected void postLock() {

    }
	
	/**
	 * Walks the id-sorted records once, and each change of id closes the previous run. E.g. sorted
	 * ids 3, 3, 7 give starts {3:0, 7:2} and lengths {3:2, 7:1}.
	 */
	private void collectIndices() {
		// The no-entry value is -1, so looking up an absent id returns -1.
		idMap = new TIntIntHashMap(1024,0.8f,-1,-1);
        idLengthMap = new TIntIntHashMap();

        int reloadBlockIdx = 0;
        ByteBuffer block = null;

	    int currentId = -1;
        int lastStart = -1;
	    for(int i=0; i< itemCount; i++) {
            if(i == reloadBlockIdx) {
                reloadBlockIdx += BLOCKSIZE;
                block = getBlock(i/BLOCKSIZE);
                block.position(0);
            }

			int id =  idLookup.get(i);
			if(id != currentId) {
			    if(currentId >= 0) {
			        idLengthMap.put(currentId, i - lastStart);
                }
			    currentId = id;
			    lastStart = i;
			    idMap.put(id, i);
			}
		}
		// The last run has no following id to close it.
		if(currentId >= 0) {
            idLengthMap.put(currentId,itemCount - lastStart);
        }

		idLookup = null;
	}

	@SuppressWarnings("unchecked")
	protected ByteBuffer getBlock(int block) {
		if(isCompressed) {
            ByteBuffer buffer = decompressedBlocks.get(block);
            if(buffer == null) {
                buffer = decompressBlock(block);
                decompressedBlocks.put(block,buffer);
            }
            return buffer;
        }
		
		if(block >= data.size()) {
			for(int i=data.size(); i<=block; i++) {
				data.add(ByteBuffer.allocateDirect(BLOCKSIZE*structureSize));
			}
		}


        return data.get(block);
	}
	
	/**
	 * Before lock the ids come from every added record; after it, from the keys of idMap.
	 */
	public IntSet getIndices() {
		IntSet indices = new IntSet();
		
		if(idLookup != null) {
			idLookup.forEach(new TIntProcedure() {
				
				@Override
				public boolean execute(int value) {
					indices.add(value);
					return true;
				}
			});
		}
		else {
			idMap.forEachKey(new TIntProcedure() {
				@Override
				public boolean execute(int value) {
					indices.add(value);
					return true;
				}
			});
		}
		
		return indices;
	}

	public abstract ValueIterator iterator(int id);

	public abstract static class ValueIterator {


		private final int start;
		private final int length;
		private BlockStoredAttribute container;
		
		int lastBlock = -1;
		ByteBuffer bblock = null;

		int cnt =0;

        double time=Double.NaN;

		@SuppressWarnings("unchecked")
		public ValueIterator(int id, BlockStoredAttribute container) {
			this.container = container;
			this.start = container.idMap.get(id);
            this.length = container.idLengthMap.get(id);
		}
		
		public boolean hasNext() {
			return cnt < length;
		}
		
		/**
		 * Converts the position within the run into a block and byte offset, fetching a block only
		 * when the run crosses into a new one.
		 */
		public void next() {
			int index = start + cnt;
            int block = index/BLOCKSIZE;
            int offset = container.structureSize*(index-block*BLOCKSIZE);


			if(block != lastBlock) {
				lastBlock = block;
				bblock = container.getBlock(block);
			}
			
			bblock.position(offset);
			loadData(bblock);
			if(cnt<length) {
				cnt++;
			}
		}

        public abstract void loadData(ByteBuffer bblock);
    }

	private static class SortRange {
		final int lo;
		final int hi;
		public SortRange(int lo, int hi) {
			this.lo = lo;
			this.hi = hi;
		}
	}
	
	/**
	 * Sorts records in [low, high) by id, iteratively with an explicit stack, moving record bytes
	 * along with the ids. E.g. ids 5, 1, 3: the median-of-three pivot is 3, and a swap gives 3, 1,
	 * 5 with the pivot now at 0. The cursors meet at 1, which holds 1 < 3, so the pivot swaps
	 * there, giving 1, 3, 5 and partition 1.
	 */
	private void quickSort_byIndex(int low, int high) {
		Stack<SortRange> stack = new Stack<SortRange>();
		stack.push(new SortRange(low,high));
		
		while(! stack.isEmpty()) {
			SortRange range = stack.pop();
			int hi = range.hi;
			int lo = range.lo;
			
			if(hi - lo <= 1) {
				continue;
			}
			
			// trivial cases
			if(hi - lo == 2) {
				int v1 = idLookup.get(lo);
				int v2 = idLookup.get(lo+1);
				if(v1 > v2) {
					swap_withIndex(lo,lo+1);
				}
				continue;
			}
			
			// pivot
            int pivot = middle(idLookup.get(lo),idLookup.get(hi-1),idLookup.get((lo+hi)/2));
            // Tracks where the pivot value sits, since the swaps below may move it.
            int pivotIndex = pivot == idLookup.get(lo) ? lo : pivot == idLookup.get(hi-1) ? hi-1 : (lo+hi)/2;

            // sort into left and right partitions
            int leftCursor = lo;
            int rightCursor = hi-1;
            while(leftCursor < rightCursor) {
                while(leftCursor<rightCursor && idLookup.get(leftCursor) <= pivot) {
                    leftCursor++;
                }
                while(idLookup.get(rightCursor) > pivot) {
                    rightCursor--;
                }

                if(leftCursor< rightCursor) {
                    swap_withIndex(leftCursor,rightCursor);

                    // update pivot position
                    if(leftCursor == pivotIndex) {
                        pivotIndex = rightCursor;
                    }
                    else if(rightCursor == pivotIndex) {
                        pivotIndex = leftCursor;
                    }

                    leftCursor++;
                    rightCursor--;
                }
            }
            // When the cursors meet on a value below the pivot, the pivot is moved there.
            if(leftCursor == rightCursor && idLookup.get(rightCursor) < pivot ) {
                swap_withIndex(pivotIndex,rightCursor);
            }

            int partition = leftCursor;
            stack.push(new SortRange(partition,hi));
            stack.push(new SortRange(lo,partition));
		}
	}

    /**
     * Uses the same partitioning as quickSort_byIndex, but keyed on sequence numbers and
     * recursive. It uses swap, not swap_withIndex, because idLookup is already null and every id
     * in the run is the same.
     */
    private void quickSort_byOrder(int lo, int hi) {
        if(hi - lo <= 1) {
            return;
        }

        // trivial cases
        if(hi - lo == 2) {
            int v1 = idOrderLookup.get(lo);
            int v2 = idOrderLookup.get(lo+1);
            if(v1 > v2) {
                swap(lo,lo+1);
            }
            return;
        }

        // pivot
        int pivot = middle(idOrderLookup.get(lo),idOrderLookup.get(hi-1),idOrderLookup.get((lo+hi)/2));
        int pivotIndex = pivot == idOrderLookup.get(lo) ? lo : pivot == idOrderLookup.get(hi-1) ? hi-1 : (lo+hi)/2;

        // sort into left and right partitions
        int leftCursor = lo;
        int rightCursor = hi-1;
        while(leftCursor < rightCursor) {
            while(leftCursor<rightCursor && idOrderLookup.get(leftCursor) <= pivot) {
                leftCursor++;
            }
            while(idOrderLookup.get(rightCursor) > pivot) {
                rightCursor--;
            }

            if(leftCursor< rightCursor) {
                swap(leftCursor,rightCursor);

                if(leftCursor == pivotIndex) {
                    pivotIndex = rightCursor;
                }
                else if(rightCursor == pivotIndex) {
                    pivotIndex = leftCursor;
                }

                leftCursor++;
                rightCursor--;
            }
        }
        if(leftCursor == rightCursor && idOrderLookup.get(rightCursor) < pivot ) {
            swap(pivotIndex,rightCursor);
        }

        int partition = leftCursor;
        quickSort_byOrder(lo,partition);
        quickSort_byOrder(partition,hi);
    }
	
	ByteBuffer getBlockForIndex(int index) {
		int blockIndex = index/BLOCKSIZE;
		return getBlock(blockIndex);
	}
	
	private void swap_withIndex(int left, int right) {
	    
	    if(left == right) {
	        return;
	    }
	    
		int tmp;
		tmp = idLookup.get(left);
		idLookup.set(left,idLookup.get(right));
		idLookup.set(right, tmp);

        swap(left,right);
	}

    /**
     * Moves whole records, possibly between two blocks, by copying both into temporary arrays
     * first. With strict order, the sequence numbers move too.
     */
    private void swap(int left, int right) {
        if(strictOrder) {
            int tmp;
            tmp = idOrderLookup.get(left);
            idOrderLookup.set(left,idOrderLookup.get(right));
            idOrderLookup.set(right, tmp);
        }

        // swap contents
        ByteBuffer leftBlock = getBlock(left/BLOCKSIZE);
        ByteBuffer rightBlock =  getBlock(right/BLOCKSIZE);
        byte[] tmpLeft =  new byte[structureSize];
        byte[] tmpRight = new byte[structureSize];
        leftBlock.position(structureSize*(left-(left/BLOCKSIZE)*BLOCKSIZE));
        leftBlock.get(tmpLeft);
        rightBlock.position(structureSize*(right-(right/BLOCKSIZE)*BLOCKSIZE));
        rightBlock.get(tmpRight);

        rightBlock.position(structureSize*(right-(right/BLOCKSIZE)*BLOCKSIZE));
        rightBlock.put(tmpLeft);

        leftBlock.position(structureSize*(left-(left/BLOCKSIZE)*BLOCKSIZE));
        leftBlock.put(tmpRight);
    }

    /**
     * Returns the median of the three values.
     */
    private int middle(int pivot1, int pivot2, int pivot3) {
        return (pivot1 > pivot2) ?
                (pivot1 > pivot3) ? (pivot2 > pivot3) ? pivot2 : pivot3 : pivot1 :
                (pivot3 < pivot1) ? pivot1 : (pivot2 < pivot3) ? pivot2 : pivot3;
    }
}
