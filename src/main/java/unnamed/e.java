package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// The saved game data, kept in one record of the record store "Lyuboila": the local top five,
// the highest level unlocked and the player's profile.
public final class e {
    // Top five names and their scores, highest first
    public String[] a_5 = {"-", "-", "-", "-", "-"};
    public int[] a_6 = new int[5];
    // Highest level unlocked, 0 to 2
    public int a_7;
    // Saved profile "name::email::country::", null while none is saved
    public String b;

    // Reads the saved data back, if any was saved
    public e() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Lyuboila", true);
            if(rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for(int i = 0; i < 5; i++) {
                    a_5[i] = in.readUTF();
                    a_6[i] = in.readInt();
                }
                a_7 = in.readInt();
                String profile = in.readUTF();
                b = profile.length() > 0 ? profile : null;
            }
            rs.closeRecordStore();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    // Writes the top five, the unlocked level and the profile to the record store
    public void a() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(int i = 0; i < 5; i++) {
                out.writeUTF(a_5[i]);
                out.writeInt(a_6[i]);
            }
            out.writeInt(a_7);
            out.writeUTF(b == null ? "" : b);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("Lyuboila", true);
            if(rs.getNumRecords() > 0)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
