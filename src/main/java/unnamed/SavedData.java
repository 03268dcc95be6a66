/*
 * Reads the saved game data in the constructor and writes it back in save, both through record 1
 * of the store. The field order is fixed: five name/score pairs, the unlocked level, then the
 * profile text. The two methods must keep that order in step, or a saved record reads back wrong.
 * Any failure is printed and ignored, so a read that fails partway keeps the defaults for every
 * field not yet read.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// The saved game data, kept in one record of the record store "Lyuboila": the local top five,
// the highest level unlocked and the player's profile.
public final class SavedData {
    // Top five names and their scores, highest first
    public String[] topNames = {"-", "-", "-", "-", "-"};
    public int[] topScores = new int[5];
    // Highest level unlocked, 0 to 2
    public int unlockedLevel;
    // Saved profile "name::email::country::", null while none is saved
    public String profile;

    // Reads the saved data back, if any was saved
    public SavedData() {
        try {
            RecordStore rs = RecordStore.openRecordStore("Lyuboila", true);
            // A new store has no records, so nothing is read and the defaults stay: names "-",
            // scores 0, level 0, no profile.
            if(rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                for(int i = 0; i < 5; i++) {
                    topNames[i] = in.readUTF();
                    topScores[i] = in.readInt();
                }
                unlockedLevel = in.readInt();
                String text = in.readUTF();
                // An empty string stands for no profile, because writeUTF cannot take null; save
                // writes "" for a null profile.
                profile = text.length() > 0 ? text : null;
            }
            rs.closeRecordStore();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    // Writes the top five, the unlocked level and the profile to the record store
    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for(int i = 0; i < 5; i++) {
                out.writeUTF(topNames[i]);
                out.writeInt(topScores[i]);
            }
            out.writeInt(unlockedLevel);
            out.writeUTF(profile == null ? "" : profile);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("Lyuboila", true);
            // The first save adds the record, which gets ID 1 in a new store; every later save
            // overwrites that record.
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
