public final class StreamHeader
{

	int[] offsets;
	int sizeA, sizeB;
	boolean flagA, flagB, flagC;
	int valueC, valueD, valueE;
	int valueF, valueG, valueH;
	int valueI, valueJ, valueK;
	int valueL, valueM, valueN, valueO, valueP, valueQ;
	int valueR, valueS, valueT, valueU, valueV;
	boolean flagD;
	public StreamHeader( byte[] bytes, int[] pos )
	{
		int offset = pos[ 0 ];
		offsets = new int[]
				{
						( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff ),
						( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff )
				};
		sizeA = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		sizeB = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		flagA = bytes[ offset++ ] != 0;
		flagB = bytes[ offset++ ] != 0;
		flagC = bytes[ offset++ ] != 0;
		valueC = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueD = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueE = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueF = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueG = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueH = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueI = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueJ = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueK = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueL = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueM = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueN = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueO = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueP = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueQ = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueR = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueS = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueT = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueU = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		valueV = ( bytes[ offset++ ] << 24 ) | ( ( bytes[ offset++ ] & 0xff ) << 16 ) | ( ( bytes[ offset++ ] & 0xff ) << 8 ) | ( bytes[ offset++ ] & 0xff );
		flagD = bytes[ offset++ ] != 0;
		pos[ 0 ] = offset;
	}
}
