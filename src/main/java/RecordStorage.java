/*
 * Keeps each of three save slots in its own RMS record store. writeRecord deletes the store and
 * recreates it holding only the new bytes. readRecord returns the first enumerated record or null,
 * and hasRecords reports whether any record exists. Each of these opens and closes the store
 * itself through the shared store field. Exceptions are swallowed, so callers see only null or
 * false.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStorage {
  public static final int STORE_MATCH=0;
  public static final int STORE_TOURNAMENT=1;
  public static final int STORE_SETTINGS=2;
  private RecordStore store=null;
  private RecordEnumeration enumerator=null;

  public void openStore(int which) throws Exception {
    // true makes RMS create the store if missing, so reading or checking an empty slot leaves an
    // empty store behind.
    store=RecordStore.openRecordStore(storeName(which),true);
  }

  public void closeStore()throws Exception{
    store.closeRecordStore();
  }

  public byte[] readRecord(int which){
    byte[] out=null;
    try{
      openStore(which);
      // No filter or comparator is given, so enumeration order is unspecified; with one record per
      // store it is that record.
      enumerator=store.enumerateRecords(null,null,false);
      if(enumerator.hasNextElement())
        out=enumerator.nextRecord();
      closeStore();
    }catch(Exception e){}
    return out;
  }

  public void writeRecord(int which,byte[] data){
    try{
      deleteStore(which);
      openStore(which);
      store.addRecord(data,0,data.length);
      closeStore();
    }catch(Exception e){
      // Closing after a failure avoids leaving the store open when addRecord throws.
      try{closeStore();}catch(Exception e2){}
    }
  }

  public void deleteStore(int which){
    try{
      RecordStore.deleteRecordStore(storeName(which));
    }catch(Exception e){}
  }

  public boolean hasRecords(int which){
    boolean result=false;
    try{
      openStore(which);
      if(store.getNumRecords()>0)
        result=true;
      closeStore();
    }catch(Exception e){}
    return result;
  }

  private String storeName(int which){
    switch(which){
      case STORE_MATCH: return "a";
      case STORE_TOURNAMENT: return "b";
      // Any code other than 0 or 1 shares the settings store.
      default: return "c";
    }
  }
}
