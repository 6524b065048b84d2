/**
 * Holds fixed-point sine and arctangent tables unpacked from two resources, plus a linear
 * congruential random generator and integer helpers. initTables must run before sin or cos are
 * used, and it also seeds the generator. Angles use 256 steps per turn, and sine values run from
 * -65536 to 65536.
 */
public class TrigTables
{
	private static int[] sinTable=null;
	private static byte[] atanTable=null;
	private static long seed;

	/**
	 * Creating an instance clears the shared static tables, so sin and cos fail until initTables
	 * runs again.
	 */
	public TrigTables()
	{
		sinTable=null;
		atanTable=null;
	}

	public static void initTables()
	{
		sinTable=buildSinTable(ResourceLoader.readResource("/sintab.bin"));
		atanTable=buildAtanTable(ResourceLoader.readResource("/atan.bin"));

		seedRandom();
	}

	public static int[] buildSinTable(final byte[] data)
	{
		int[] table=new int[256];
		if(data==null) return table;

		int tableIdx=0;
		int i=0;
		int dataIdx=0;
		int val;
		int step;

		for(int q=0;q<2;++q)
		{
			step=2;
			dataIdx=0;
			i=0;
			while(i<128)
			{
				// Each half uses 64 stored entries: the index climbs to the peak at 64, then the
				// step turns back, so entry 65 repeats entry 63.
				if(i==64) //halfway: max value
				{
					val=65536;
					step=-step;
				}
				else
					val=((data[dataIdx+0]&0xFF)|((data[dataIdx+1]&0xFF)<<8));

				if(q==1) val=-val; //second half: negative

				table[tableIdx]=val;
				++tableIdx;
				++i;
				dataIdx+=step;
			}
		}

		return table;
	}

	public static byte[] buildAtanTable(final byte[] data)
	{
		final byte[] table=new byte[520];
		System.arraycopy(data,24,table,512,8);

		int tableInd=0;
		// Builds eight 64-entry runs, each from a start byte and a step byte at data[2k] and
		// data[2k+1], with the same 64-bit pattern at data 16-23: a set bit adds the step after
		// the write. Data 24-31 fills the last 8 bytes.
		for(int step=0;step<16;step+=2,tableInd+=64)
			unpackBits(table,data,data[step],tableInd,data[step+1]);

		return table;
	}

	private static void unpackBits(final byte[] t,final byte[] data,final int start,final int ini,final int step)
	{
		int v=start;
		int i=16;
		int bit=7;

		for(int n=0;n<64;++n)
		{
			t[n+ini]=(byte)v;
			if((data[i]&(1<<bit))!=0)
				v+=step;
			--bit;
			if(bit<0)
			{
				bit=7;
				i=i+1;
			}
		}
	}

	public static int sin(final int a)
	{
		return sinTable[a&255];
	}

	public static int cos(final int a)
	{
		// A quarter turn is 64, so cos(0)=sin(64)=65536.
		return sinTable[(a+64)&255];
	}

	public static void seedRandom()
	{
		long l=System.currentTimeMillis();
		seed=-739132197L;
		
		for(int k=((int)l)&(0xFFFF);k>0;--k) nextRandom();
	}

	public static int nextRandom()
	{
		// Uses the common C library generator constants; the int cast keeps bits 16 to 47 of the
		// seed.
		seed=(1103515245*seed+12345);
		return (int)(seed>>16);
	}

	public static int isqrt(int n)
	{
		int x,x1=0;

		// Returns 1 for n<=0. Newton steps run while the estimate falls, e.g. 10 gives 5, then 3,
		// and the result is the last estimate before one that does not fall: 3 for 10, 1 for 3.
		if(n<=0) return 1;

		x=n;
		do
		{
			x1=x;
			x=(x+n/x) >> 1;
		}
		while((x < x1) && (x > 0));
		return x1;
	}

	public static int abs(final int i)
	{
		// Integer.MIN_VALUE stays negative, because its negation overflows.
		return i>=0?i:-i;
	}
}
