/*
 * Weighted sampler stored as a 1-indexed binary heap, where each node holds its item's weight
 * scaled by 1e9 and the total of its subtree, so sample and pop each walk a single root-to-leaf
 * path.
 */
import java.util.Collection;
import java.util.Random;

/***
*
* Sample rows from 1-dimensional array of doubles
*
* allows for rapid sampling and pop
*
* sample() and pop() take O(lg n) time
*
***/
public class Sample{
	private final double gran=1000000000;
	private class Tuple{
		private long total;
		private long weight;
		private Tuple(long w){
			total=w;
			weight=w;
		}
	}

	private Tuple[] heap;

	private Random dice;
	public Sample(Collection<Double> items){
		heap=new Tuple[1+items.size()];
		int i=1;
		for(double item:items){
			long w=(long)(item*gran);
			heap[i++]=new Tuple(w<0?0:w);
		}
		while(--i>1) heap[i>>1].total+=heap[i].total;
		dice=new Random();
	}
	public boolean isEmpty(){return heap.length<=1 || heap[1].total==0;}
	protected int sample(){
		// Needs a positive root total. Example: weights 1, 2, 3 give root total 6; gas 4 passes
		// node 1 (leaving 3), skips node 2's total of 2 (leaving 1) and stops at node 3, returning
		// index 2.
		long gas=dice.nextLong(heap[1].total);
		int i=1;
		while(gas>=heap[i].weight){
			gas-=heap[i].weight;
			i<<=1;
			if(gas>=heap[i].total){gas-=heap[i].total; ++i;}
		}
		return i-1;
	}
	protected void pop(int i){
		long w=heap[++i].weight;
		if(w==0) return;
		heap[i].weight=0;
		while(i>=1){
			heap[i].total-=w;
			i>>=1;
		}
	}
	public int pop(){if(isEmpty()) return -1; int i=sample(); pop(i); return i;}
	protected void print(){
		System.out.println();
		for(Tuple t:heap) if(t!=null) System.out.println(t.total+" "+t.weight);
		System.out.println();
	}
}
