/*
 * Exercises Hadoop UserGroupInformation proxy users and the security library's key and ticket
 * routines. UserSubjectTest1 runs an action as a proxy user and prints that user's credentials.
 * generateTicketNewWay creates a random master key, writes it encoded to a key file, derives a
 * server key, and has helperFunction mint tickets for several users. helperFunction writes each
 * ticket to a file, points the library at that file, and reads it back under the cluster name
 * "default". getTicketFrommaprServerTicket reads the file that helperFunction writes for CldbKey,
 * so that file must already exist.
 */
package com.galvitor.cli;

import com.galvitor.fs.proto.Security;
import com.galvitor.security.MutableInt;

import java.io.FileOutputStream;
import java.security.PrivilegedExceptionAction;
import java.util.Date;

import org.apache.hadoop.security.Credentials;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserSubjectTest {

  @BeforeClass
  public static void setUpBeforeClass() throws Exception {
  }

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
  }

  @Before
  public void setUp() throws Exception {
  }

  @After
  public void tearDown() throws Exception {
  }

  @Test
  public void UserSubjectTest1() throws Exception
  {
      UserGroupInformation oldUser = UserGroupInformation.getCurrentUser();
      // Credentials are attached to the real user before the proxy is built on top of it.
      oldUser.addCredentials(new Credentials());
      UserGroupInformation proxyUser = UserGroupInformation.createProxyUser("testuser", oldUser);

       Void retNothing = proxyUser.doAs(
              new PrivilegedExceptionAction<Void> ()
              {
                  public Void run() throws Exception
                  {
                      // Inside doAs, getCurrentUser returns the proxy user, so the printed
                      // credentials are the proxy's.
                      UserGroupInformation newUser = UserGroupInformation.getCurrentUser();
                      Credentials creds = newUser.getCredentials();
                      System.out.println(creds);
                      return null;
                  }
              }
      );
  }

    @Test
    public void generateTicketNewWay() throws Exception
    {
        // Generate a master key
        Security.Key k = com.galvitor.security.Security.GenerateRandomKey();

        // The same err object is handed to every library call as an out-parameter.
        MutableInt err = new MutableInt();

        byte [] fileData = com.galvitor.security.Security.EncodeDataForWritingToKeyFile(k.toByteArray(), err);
        FileOutputStream fout = new FileOutputStream("/tmp/cldb.key");
        fout.write(fileData);
        // The encoded key is followed by a single newline in the key file.
        fout.write(new String("\n").getBytes("UTF-8"));
        fout.close();


        Security.Key serverKey = com.galvitor.security.Security.GetServerKey(k, 0);

        Security.TicketAndKey serverTicketKey;
        Security.TicketAndKey maprTicketKey;
        Security.TicketAndKey rootTicketEncryptedWithServerKey;
        Security.TicketAndKey testTicketEncryptedWithServerKey;

        // Create ticket for mapr running as mapr user
        int[] gids2 = {0x7FFFFFF0, 42};

        //Create server ticket for mapr
        serverTicketKey = helperFunction(Security.ServerKeyType.CldbKey, k, gids2, 0x7FFFFFF0, "mapr", err);
        // Each *Ticket byte array holds the encrypted form of the ticket that helperFunction just
        // wrote and reloaded.
        byte[] serverticket = serverTicketKey.getEncryptedTicket();

        maprTicketKey = helperFunction(Security.ServerKeyType.ServerKey, serverKey, gids2, 0x7FFFFFF0, "mapr", err);
         byte []  maprCachedTicket = maprTicketKey.getEncryptedTicket();

        int [] gids = {0, 42};
        rootTicketEncryptedWithServerKey = helperFunction(Security.ServerKeyType.ServerKey, serverKey, gids, 0, "root", err);
        byte[] rootServerKeyEncrypted = rootTicketEncryptedWithServerKey.getEncryptedTicket();

        //Create ticket for test user

        int[] gids1 = {1007};

        // Unlike the earlier calls, the test user has one group, and its uid of 1006 differs from
        // its gid of 1007.
        testTicketEncryptedWithServerKey = helperFunction(Security.ServerKeyType.ServerKey, serverKey, gids1, 1006, "test", err);
        byte[] userServerKeyEncrypted = testTicketEncryptedWithServerKey.getEncryptedTicket();
    }

    private static Security.TicketAndKey helperFunction( Security.ServerKeyType keyType, Security.Key key, int [] gids, int uid, String userName, MutableInt err)
    {
        // Expiry is the current time in seconds plus 60*60*96 = 345600 seconds, which is 96 hours
        // after creation.
        Security.TicketAndKey ticketAndKey = com.galvitor.security.Security.GenerateTicketAndKeyUsingServerKey(
                keyType,
                key,
                userName,
                uid,
                gids,
                System.currentTimeMillis()/1000 + (60*60*96),
                0,
                false,
                0,
                err
                );

        System.out.println( com.galvitor.security.Security.TicketAndKeyToString("TicketAndKey", ticketAndKey));
        try
        {
            byte [] fileData = com.galvitor.security.Security.EncodeDataForWritingToKeyFile(ticketAndKey.toByteArray(), err);
            System.out.println("Encoded data is " + new String(fileData, "US-ASCII"));
            // The file name comes from the uid, so uid 1006 gives a name ending "_1006". CldbKey
            // tickets instead go to a fixed server-ticket file name.
            String fileName = "/tmp/maprticket_" +uid;
            if(keyType == Security.ServerKeyType.CldbKey)
                fileName = "/tmp/maprserverticket";
            FileOutputStream fos = new FileOutputStream(fileName);
            // Each file holds "default " followed by the encoded ticket, which is why the
            // read-back below asks for the cluster "default".
            fos.write(new String("default ").getBytes("UTF-8"));
            fos.write(fileData);
            fos.close();

           com.galvitor.security.Security.SetTicketAndKeyFile(fileName);

            // The read-back always asks for the CldbKey type, whatever keyType the ticket was made
            // with.
            Security.TicketAndKey ticketAndKey1 = com.galvitor.security.Security.GetTicketAndKeyForCluster(Security.ServerKeyType.CldbKey, "default", err);

            System.out.println( com.galvitor.security.Security.TicketAndKeyToString("TicketAndKey", ticketAndKey1));
            // getExpiryTime is in seconds, so it is multiplied by 1000 for the millisecond Date
            // constructor.
            System.out.println("Ticket Expiry time (seconds since epoch) : "+ticketAndKey1.getExpiryTime() + "," + (new Date(ticketAndKey1.getExpiryTime()*1000)).toString());
        }

        catch (Exception e)
        {
            // Exceptions from writing or reading back are printed and swallowed, so the generated
            // ticket is still returned.
            System.out.println("Exception "+e);
        }

        return ticketAndKey;

    }

    @Test
    public void getTicketFrommaprServerTicket()
    {
         MutableInt err = new MutableInt();
        com.galvitor.security.Security.SetTicketAndKeyFile("/tmp/maprserverticket");
        Security.TicketAndKey ticketKey = com.galvitor.security.Security.GetTicketAndKeyForCluster(Security.ServerKeyType.CldbKey, "default", err);
        // The user key from the stored server ticket becomes the key for a new MfsUtilKey ticket.
        Security.Key key = ticketKey.getUserKey();
        int [] gids2 = {0x7FFFFFF0, 42};
        helperFunction(Security.ServerKeyType.MfsUtilKey, key, gids2, 0x7FFFFFF0, "mapr", err);
    }


}
