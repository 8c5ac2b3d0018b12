/**
 * Computes the standard reflected CRC-32 with polynomial 0xEDB88320 over int values. The
 * constructor builds a 256-entry lookup table, and computeCrc runs the first length values through
 * it, starting from all ones and inverting at the end.
 */
public class Crc32 {
  long[] table=new long[256];

  public Crc32(){
    for(int i=0;i<256;i++){
      long u=i;
      for(int j=0;j<8;j++)
        if((u&1)>0)
          u=0xedb88320L^(u>>1);
        else
          u>>=1;
      table[i]=u;
    }
  }

  private long updateCrc(long prior,int[] data,int length){
    long result=prior;
    for(int i=0;i<length;i++){
      result=table[(int)((result^data[i])&0xffL)]^(result>>8);
    }
    return result;
  }

  public long computeCrc(int[] data,int length){
    return updateCrc(0xffffffffL,data,length)^0xffffffffL;
  }
}
