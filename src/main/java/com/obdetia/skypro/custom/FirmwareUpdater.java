/*
 * Checks a server for newer device firmware, downloads it and writes it to the device over
 * Bluetooth, reporting outcomes through alert dialogs. firmwareUpdate starts gateWayAsyncTask,
 * which asks a Lambda function for a result code, a message and a download URL. Its onPostExecute
 * stores the URL in latestFirmwareUrl and posts a message to mAlertHandler. When the result code
 * is 2 and the user taps OK, DownloadFileAsync fetches the file and calls startFirmwareUpdate,
 * which runs procFwUpdate on the background thread. procFwUpdate erases every block, writes and
 * reads back each block page by page, compares the whole image, then sends the size and checksum
 * and resets the device. procFwUpdate rechecks CommonValue's BT_CONNECTED flag between blocks and
 * retries, and returns ERR_CONNECTION_FAIL once it is false.
 */
package com.obdetia.skypro.custom;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaFunctionException;
import com.amazonaws.mobileconnectors.lambdainvoker.LambdaInvokerFactory;
import com.amazonaws.regions.Regions;
import com.obdetia.skypro.R;
import com.obdetia.skypro.network.GetFirmwareAPI;
import com.obdetia.skypro.network.RequestClass;
import com.obdetia.skypro.network.ResponseClass;
import com.obdetia.xgpsmanager.CommonValue;
import com.obdetia.xgpsmanager.XGPSParser;
import com.obdetia.xgpsmanager.utils.DLog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 펌웨어 업데이트를 위한 작업 수행.
 *
 * 서버에서 버전 확인 후 업데이트가 필요하면 다운로드 하기 버튼 표시
 * 버전 확인 AsyncTask, 다운로드 AsyncTask 사용
 */

public class FirmwareUpdater {

    private Context mContext;
    private ProgressDialog mWaitProgress;
    /**
     * Set by gateWayAsyncTask.onPostExecute and read when OK is tapped in the MSG_USER_CHOOSE
     * alert, so the download uses the URL from the most recent check.
     */
    private String latestFirmwareUrl;

    /**
     * Values of Message.what that mAlertHandler turns into dialogs.
     */
    final private int MSG_UP_TO_DATE = 1;
    final private int MSG_NOT_CONNECT = 2;
    final private int MSG_FIRMWARE_UPDATE = 3;
    final private int MSG_ILLEGAL_SIZE = 4;
    final private int MSG_UPDATE_SUCCESS = 5;
    final private int MSG_UPDATE_FAIL = 6;
    final private int MSG_DISPLAY_MESSAGE = 7;
    final private int MSG_USER_CHOOSE = 8;

    /**
     * Base added to every flash address; being zero, addresses start at block 0.
     */
    final private int FW_ADDR_OFFSET      =   0;

    final public int FW_MAX_SIZE          =   1024 *12 * 8;

    /**
     * Flash is written in 4096-byte blocks of 128-byte pages, giving 32 pages per block; addresses
     * go to the device in 16-byte units.
     */
    final private int FW_BLOCKSIZE        =     4096;
    final private int FW_PAGESIZE         =      128;
    final private int FW_PAGESPERBLOCK    =  FW_BLOCKSIZE/FW_PAGESIZE;

    /**
     * Result codes of startFirmwareUpdate, procFwUpdate and DownloadFileAsync.doInBackground;
     * onPostExecute only tells ERR_NO_ERROR apart from the rest.
     */
    final private int ERR_NO_ERROR = 0;
    final private int ERR_CONNECTION_FAIL = 1;
    final private int ERR_FIRMWARE_WRITE_FAIL = 2;
    final private int ERR_EXCEPTION_OCCUR = 3;
    final private int ERR_INVALID_FILE_SIZE = 4;
    final private int ERR_INVALID_MEMORY = 5;
    final private int ERR_UNKNOWN = 6;

    public FirmwareUpdater(Context context){
        mContext = context;
    }

    /**
     * 펌웨어 업데이트를 위한 메인 메소드.
     *  - userCheck == false 이면 서버 결과 코드가 0보다 클 때만 메시지를 보여줌.
     *  - userCheck == true 이면 서버 메시지를 항상 보여줌.
     *  - 결과 코드가 2이면 확인 시 다운로드 후 업데이트.
     */
    public void firmwareUpdate(boolean userCheck) {
        // 블루투스 미연결시 업데이트 수행 안함
        if (!(CommonValue.getInstance().BT_CONNECTED)) {
            // The not-connected alert appears only for a user-requested check; automatic checks
            // return silently.
            if (userCheck)
                mAlertHandler.sendEmptyMessage(MSG_NOT_CONNECT);
            return;
        }

        updateAfterCheckVersion(userCheck);
    }

    private void updateAfterCheckVersion(boolean userCheck) {
        // 서버에서 펌웨어 확인
        new gateWayAsyncTask(userCheck).execute();
        // The version check runs in the background; its onPostExecute cancels mWaitProgress, which
        // only a user-requested check creates here.
        if(userCheck) {
            String title = mContext.getResources().getString(R.string.app_name);
            String message = mContext.getResources().getString(R.string.check_update);
            mWaitProgress = ProgressDialog.show(mContext, title, message);
        }
    }

    // 다운로드한 펌웨어를 장치에 기록
    private int startFirmwareUpdate(byte[] data, int file_size, ProgressListener listener) {
        DLog.v("startFirmwareUpdate "+file_size);
        // The connection is checked again because it may have dropped during the download that
        // follows the check in firmwareUpdate.
        if(!CommonValue.getInstance().BT_CONNECTED)
        {
            DLog.v("firmware update fail becase of not connected");
            return ERR_CONNECTION_FAIL;
        }
        return procFwUpdate(data, file_size, listener);
    }

    /**
     * Receives percentages from procFwUpdate: 10 after erasing, then 10 plus 90 times blocks
     * written over total blocks.
     */
    private interface ProgressListener{
        public void update(int progress);
    }

    /**
     * Returns one of the ERR_ codes. data must hold at least total_size bytes; fwImageRead
     * collects the bytes read back from the device so the whole image can be compared after all
     * blocks are written.
     */
    public int procFwUpdate(byte[] data, int total_size, ProgressListener listener) {
        int i, remaining_len, data_left, retry;

        Boolean InvalidMemory;
        final int nBlocks;
        final int nPages;
        int nowBlock;

        byte[] cmdBuf = new byte[256];
        Boolean might_be_good = false;

        DLog.d("procFwUpdate");


        byte[] fwImageRead = new byte[total_size] ;

        // Both counts round up. For 40000 bytes: nBlocks = 44095/4096 = 10, with a last block of
        // 3136 bytes; nPages = 40127/128 = 313.
        nBlocks = (total_size+FW_BLOCKSIZE-1)/FW_BLOCKSIZE;
        nPages = (total_size+FW_PAGESIZE-1)/FW_PAGESIZE;

        DLog.d("erasing");
        // Every block is erased before any is written. An unacknowledged erase is logged and the
        // loop moves on; only a dropped connection stops it.
        for(i=0; i< nBlocks; i++)
        {
            if(erase_block(i))
                DLog.i("erase block" + (i+1)+"/"+nBlocks);
            else
                DLog.i("erase block fail Retry!!!");
            if(!CommonValue.getInstance().BT_CONNECTED)
            {
                DLog.e("Firmware Erase fail becase of disconnecting");
                return ERR_CONNECTION_FAIL;
            }
        }
        if(i!= nBlocks)
            return ERR_NO_ERROR;
        else
            DLog.i("erase ok");
        listener.update(10);

        DLog.d("send block");
        data_left = total_size;      // Outer loop over erase/pgmSize blocks
        for(i=0; i< nBlocks; i++)
        {
            // Each block is 4096 bytes except possibly the last, which takes what is left (3136 in
            // the 40000-byte example).
            remaining_len  = data_left < FW_BLOCKSIZE ? data_left : FW_BLOCKSIZE;

            // Up to five attempts per block: write, read back and compare. After a failed attempt
            // the block is erased again before the next one.
            retry = 5;
            do{
                // A fresh copy is cut from the image at offset i*4096 on every attempt.
                byte[] block_data = new byte[remaining_len];
                System.arraycopy(data, i* FW_BLOCKSIZE, block_data, 0, remaining_len);

                if(send_block(i, remaining_len,block_data)) {
                    nowBlock = i+1;
                    // Example with 10 blocks: after block 5, 5*90/10+10 = 55 percent.
                    int percent = (nowBlock*90)/nBlocks+10;
                    listener.update(percent);
                    DLog.i(percent + "% nowBlock : " + nowBlock + " totalBlock : " + nBlocks);
                    // recv_block reads the block back and compares it with block_data; true means
                    // every byte matched.
                    InvalidMemory = !recv_block(i, remaining_len,block_data);
                    if (!InvalidMemory) {
                        // block verified
                        break;
                    }
                }
                if(!CommonValue.getInstance().BT_CONNECTED)	{
                    return ERR_CONNECTION_FAIL;
                }

                erase_block(i);
                // Marks the attempt as failed, including when send_block was not acknowledged and
                // InvalidMemory was never assigned in this pass.
                InvalidMemory = true;
                if(!CommonValue.getInstance().BT_CONNECTED)
                {
                    // TODO toast message disconnect and reconnect try
                    return ERR_CONNECTION_FAIL;
                }
                retry--;
                DLog.v("retry send block");
            }while(retry>0);

            if(!CommonValue.getInstance().BT_CONNECTED)
            {
                // TODO toast message disconnect and reconnect try
                return ERR_CONNECTION_FAIL;
            }

            // Still true after the loop means all five attempts failed.
            if(InvalidMemory) {
                return ERR_FIRMWARE_WRITE_FAIL;
            }
            else {
                // After a verified read, the parser's read data goes to this block's position in
                // fwImageRead, which is total_size minus the bytes still left.
                byte[] fwImageBlock = XGPSParser.getInstance().getFwDataRead();
                System.arraycopy(fwImageBlock, 0, fwImageRead, total_size - data_left, fwImageBlock.length);
            }
            data_left -= remaining_len;
        }

        // Second verification over the full image: each byte written is compared with its
        // read-back copy, and the running sums feed the checksum sent to the device.
        int check_count = 0;
        short cs = 0;
        int csInt = 0;
        // data verify step
        for (i=0; i< total_size; i++) {
            // cs is a short, so the sum wraps modulo 65536; csInt keeps the full sum and is only
            // logged.
            cs += data[i] & 0xFF;
            csInt += data[i] & 0xFF;
            if (data[i] != fwImageRead[i]) {
                DLog.v("verify err : "+i+" "+data[i]+" "+fwImageRead[i]);
                check_count++;
            }
        }

        // A single mismatched byte fails the update before the confirmation command is sent.
        if (check_count > 0) {
            might_be_good = true;
            DLog.v("verify error count : "+check_count);
            return ERR_FIRMWARE_WRITE_FAIL;
        }
        cs = (short)(cs & 0x0000ffff);

        DLog.i("Checksum passed for "+total_size+" bytes. cs = " + String.format("%x", cs) + ", csInt = " + String.format("%x", csInt&0x0000ffff));

        // The 8-byte confirmation payload holds two zero bytes, the 24-bit size high byte first,
        // the 16-bit checksum high byte first, and a trailing zero. For 40000 bytes the size bytes
        // are 0x00, 0x9C, 0x40.
        cmdBuf[0] = 0x00; cmdBuf[1] = 0x00;

        // Extra 3 bytes to specify the total byte payload
        cmdBuf[2] = (byte) (total_size >> 16);
        cmdBuf[3] = (byte) (total_size >> 8);
        cmdBuf[4] = (byte) (total_size & 0x00ff);

        // The byte cast keeps only the low 8 bits of the shifted value, so the high byte comes out
        // right even when cs is negative; a sum of 0x1234 gives 0x12 then 0x34.
        cmdBuf[5] = (byte) (cs >> 8); // checksum, high byte first
        cmdBuf[6] = (byte) (cs & 0x00ff);

        cmdBuf[7] = 0;
        // At most two tries: an ack on the first leaves retry_count at 2, an ack on the second
        // leaves 1, and two failures drive it to 0.
        int retry_count = 2;

        do {
            if(CommonValue.getInstance().gpsManager.sendCommandToDevice(7, cmdBuf, 8, true))
            {
                DLog.v("Update confirm received cmd160_fwUpdate");
                break;
            }
            else
            {
                DLog.v("Update confirm command timeout");
            }
            try {
                // Short pause before the confirmation is resent.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }while(--retry_count>0);

        // The reset is sent whether or not the confirmation was acknowledged.
        XGPSParser.getInstance().resetDevice(cmdBuf);

        // retry_count reaches 0 only when no try was acknowledged
        return retry_count > 0 ? ERR_NO_ERROR : ERR_FIRMWARE_WRITE_FAIL;
    }

    /** Erase flash memory block
     * @param block - block number counting from zero
     */
    private Boolean erase_block(int block) {

        byte[] cmdBuf = new byte[256];
        int offset = 0;

        // The address goes out in 16-byte units as two bytes, high first. Block 2 starts at 8192,
        // and 8192 >> 4 = 512 gives 0x02 and 0x00.
        int start_addr = FW_ADDR_OFFSET + offset;
        start_addr += block*FW_BLOCKSIZE;     // set address for the flash block
        start_addr >>= 4;               // Address in 16-byte block hex

        cmdBuf[0] = (byte) (start_addr >> 8);
        cmdBuf[1] = (byte) (start_addr & 0xFF);

        // Command code 6 carries only the two address bytes; its returned flag is what callers
        // treat as success.
        return CommonValue.getInstance().gpsManager.sendCommandToDevice(6, cmdBuf, 2, true);
    }

    /**
     * Writes one block as a series of page commands, each with at most 128 bytes of data. Returns
     * false at the first unacknowledged page, and later pages are not sent.
     */
    public Boolean send_block(int block, int blocksize, byte[] block_array)
    {
        byte[] cmdBuf = new byte[256];
        int offset = 0;

        int start_addr = FW_ADDR_OFFSET+offset + block*FW_BLOCKSIZE;
        int pageLen = FW_PAGESIZE;
        int bytesleft = blocksize;

        for(int i=0; i< FW_PAGESPERBLOCK; i++){
            // Pages are full except the last: a 3136-byte block sends 24 pages of 128 bytes and a
            // 25th of 64, then bytesleft hits 0 and the loop stops.
            pageLen = bytesleft <= FW_PAGESIZE ? bytesleft : FW_PAGESIZE;

            offset = i*FW_PAGESIZE                  ;

            // Page 5 of block 3: (12288 + 640) >> 4 = 808, sent as 0x03 and 0x28.
            int start_addr_xsmall_pg = start_addr +offset;
            start_addr_xsmall_pg >>= 4;         // Converted to 16-byte block hex

            cmdBuf[0] = (byte) (start_addr_xsmall_pg >> 8);
            cmdBuf[1] = (byte) (start_addr_xsmall_pg & 0xFF);
            // A length of 128 fits the byte as 0x80. The payload starts at index 3, so the command
            // is 3 + pageLen bytes long.
            cmdBuf[2] = (byte) pageLen;
            System.arraycopy(block_array, i*FW_PAGESIZE, cmdBuf, 3, pageLen);

            int cmdLen = 3 + pageLen;

            if(!CommonValue.getInstance().gpsManager.sendCommandToDevice(4, cmdBuf, cmdLen, true))
            {
                DLog.d("send block fail");
                return false;
            }


            bytesleft -= pageLen;
            if(bytesleft==0)
                break;
        }
        return true;
    }

    /**
     * Requests each page of a block with command code 5, then compares the parser's collected read
     * data with block_array byte by byte.
     */
    public Boolean recv_block(int block, int blocksize, byte[] block_array)
    {
        byte[] cmdBuf = new byte[256];

        // Runs before every page request of this block; getFwDataRead is read only after the last
        // request.
        XGPSParser.getInstance().initFwDataRead();
        int offset = 0;

        int start_addr = FW_ADDR_OFFSET+offset + block*FW_BLOCKSIZE;
        int pageLen = FW_PAGESIZE;
        int bytesleft = blocksize;

        for(int i=0; i< FW_PAGESPERBLOCK; i++)
        {
            pageLen = bytesleft <= FW_PAGESIZE ? bytesleft : FW_PAGESIZE;

            offset = i*FW_PAGESIZE                  ;

            int start_addr_xsmall_pg = start_addr +offset;
            start_addr_xsmall_pg >>= 4;         // Converted to 16-byte block hex

            cmdBuf[0] = (byte) (start_addr_xsmall_pg >> 8);
            cmdBuf[1] = (byte) (start_addr_xsmall_pg & 0xFF);
            cmdBuf[2] = (byte) pageLen;

            // Read requests carry only the address and length, with no payload.
            int cmdLen = 3;

            if (!CommonValue.getInstance().gpsManager.sendCommandToDevice(5, cmdBuf, cmdLen, true)) {
                DLog.v("fwDataR fail fail");
                return false;
            }

            bytesleft -= pageLen;
            if(bytesleft==0)
                break;
        }

        byte[] fwImageBlock = XGPSParser.getInstance().getFwDataRead();
        int fail_count = 0;

        // A read buffer shorter than blocksize, or any differing byte, fails the block. The loop
        // stops at the first problem, so fail_count is at most 1.
        for(int i=0; i< blocksize; i++){
            if(i >= fwImageBlock.length || i >= block_array.length || block_array[i] != fwImageBlock[i]) {
                fail_count = 1;
                break;
            }
        }
        if(fail_count > 0)
        {
            DLog.d("verify fail "+fail_count +"bytes");
            return false;
        }
        DLog.d("recv_block ok");
        return true;
    }

    /**
     * Downloads the firmware file on a background thread, writes it to the device and relays
     * progress to an UpdateDialog. Started only from the OK button of the MSG_USER_CHOOSE alert.
     */
    class DownloadFileAsync extends AsyncTask<String, String, Integer> {

        UpdateDialog mUpdateDialog;

        @Override
        protected Integer doInBackground(String... url) {
            int count;
            byte firmwareStorage[];
            int firmwareSize = 0;

            try {
                URL firmwareUrl = new URL(url[0]);
                URLConnection connection = firmwareUrl.openConnection();
                connection.connect();

                int lengthOfFile = connection.getContentLength();
                DLog.v("total content length : "+ lengthOfFile);

                // 펌웨어파일이 너무 작거나 큰 경우 모두 다운로드 안함.
                if(lengthOfFile < 1024 * 32 || lengthOfFile > 1024 * 150) {
                    // Accepted sizes are 32768 to 153600 bytes. A size outside that range,
                    // including -1 when no length is sent, posts the size alert, and onPostExecute
                    // then also shows the failure alert.
                    mAlertHandler.sendEmptyMessage(MSG_ILLEGAL_SIZE);
                    DLog.i("download filesize "+ lengthOfFile + "is suspicious. abort");
                    return ERR_INVALID_FILE_SIZE;
                }

                InputStream input = new BufferedInputStream(connection.getInputStream());
                // The whole file is held in memory in an array sized from the content length.
                byte data[] = new byte[lengthOfFile];
                byte buf[] = new byte[10 * 1024];
                int total = 0;
                try {
                    while ((count = input.read(buf)) != -1) {
                        System.arraycopy(buf, 0, data, total, count);
                        total += count;
                        // publishing the progress....
                        String output[] = new String[2];
                        // Tag A1 carries a percentage in output[1]. During the download it runs
                        // from 0 to 10; for example, 20480 of 40960 bytes gives 5.
                        output[0] = "A1";
                        output[1] = "" + total * 10 / lengthOfFile;
                        publishProgress(output);
                    }
                } finally {
                    input.close();
                }

                firmwareStorage = data;
                firmwareSize = total;

                // The file is rejected if the stream ended before the announced length.
                if(total != lengthOfFile)
                    return ERR_INVALID_FILE_SIZE;
                String output[] = new String[1];
                // Tag A2 carries no value; it only switches the dialog text to the updating
                // message.
                output[0] = "A2";
                publishProgress(output);

                return startFirmwareUpdate(firmwareStorage, firmwareSize, new ProgressListener() {
                    @Override
                    public void update(int progress) {
                        String output[] = new String[2];
                        output[0] = "A1";
                        // Maps procFwUpdate's 10..100 onto the bar as p*9/10 + 10, so 10 becomes
                        // 19, 55 becomes 59 and 100 stays 100.
                        output[1] = "" + (progress*9/10 + 10);
                        publishProgress(output);
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached only after an IOException; other failures return earlier with their own
            // code.
            return ERR_EXCEPTION_OCCUR;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Sent on the UI thread before doInBackground starts.
            CommonValue.getInstance().gpsManager.sendCommandToDevice(10, null, 0);

            mUpdateDialog = new UpdateDialog(mContext);
            mUpdateDialog.setMessage(R.string.firmware_downloading);
            mUpdateDialog.show();
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Only A1 has a second element; A2 arrives as a one-element array.
            if (progress[0].equals("A1")) {
                try {
                    mUpdateDialog.setProgress(Integer.parseInt(progress[1]));
                }
                catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
            else if (progress[0].equals("A2")) {
                mUpdateDialog.setMessage(
                        String.format(mContext.getResources().getString(R.string.firmware_updating),
                                CommonValue.getInstance().getModelName()));
            }
        }

        @Override
        protected void onPostExecute(Integer errorcode) {
            DLog.v("downloadAsync is "+errorcode);

            mUpdateDialog.dismiss();

            // Any code other than ERR_NO_ERROR, including ERR_CONNECTION_FAIL, shows the same
            // generic failure text.
            if(errorcode == ERR_NO_ERROR) {
                mAlertHandler.sendEmptyMessage(MSG_UPDATE_SUCCESS);
            }
            else {
                Message msg = new Message();
                msg.what = MSG_UPDATE_FAIL;
                // arg1 carries a string resource id, which the handler passes to setMessage.
                msg.arg1 = R.string.firmware_update_fail;
                mAlertHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Asks the server, through a Lambda function, whether newer firmware exists for the current
     * model name and firmware version, then turns the answer into an alert.
     */
    class gateWayAsyncTask extends AsyncTask<Void, Void, ResponseClass> {

        /**
         * True when the user asked for the check: failures and plain messages are then shown. When
         * false, only positive result codes reach the user.
         */
        private boolean userCheck = false;

        public gateWayAsyncTask(boolean userCheck)
        {
            this.userCheck = userCheck;
        }

        @Override
        protected ResponseClass doInBackground(Void... ids) {
            ResponseClass result = null;
            try {
                // The credentials provider, factory and client are rebuilt on every check.
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        mContext.getApplicationContext(),
                        "us-east-2:00000000-0000-0000-0000-000000000000", // Identity Pool ID
                        Regions.US_EAST_2         // Region
                );

                LambdaInvokerFactory factory = LambdaInvokerFactory.builder()
                        .context(mContext.getApplicationContext())
                        .region(Regions.US_EAST_2)
                        .credentialsProvider(credentialsProvider)
                        .build();

                GetFirmwareAPI firmwareApi = factory.build(GetFirmwareAPI.class);
                RequestClass request = new RequestClass(CommonValue.getInstance().getModelName(), XGPSParser.getInstance().getFirmwareVersion());
                // A failed function call is logged and any other exception is swallowed. Both
                // leave result null, which onPostExecute treats as a failed check.
                try {
                    result = firmwareApi.getFirmwareInfo(request);
                } catch (LambdaFunctionException lfe) {
                    DLog.e("Tag", "Failed to invoke echo", lfe);
                }
            } catch (Exception e){
            }

            return result;
        }

        @Override
        public void onPostExecute(ResponseClass result) {
            // Closes the waiting dialog from a user-requested check.
            if(mWaitProgress != null)
                mWaitProgress.cancel();

            // A null result ends the check silently unless the user asked for it.
            if(result == null || mContext == null) {
                if (userCheck && mContext != null)
                    mAlertHandler.sendMessage(mAlertHandler.obtainMessage(MSG_UPDATE_FAIL, R.string.update_check_fail, 0));
                return;
            }

            //펌웨어 업데이트 , 다운로드 URL
            latestFirmwareUrl = result.getUrl();
            // The URL saved just above is what the download button later uses; msg.obj carries the
            // server's text for either dialog.
            Message msg = new Message();
            msg.obj = result.getMessage();
            // Result code 2 offers the download, and any other code only displays the text.
            // Example: userCheck false with code 0 shows nothing.
            if (userCheck || result.getResultCode() > 0) {
                if (result.getResultCode() == 2) {
                    msg.what = MSG_USER_CHOOSE;
                } else {
                    msg.what = MSG_DISPLAY_MESSAGE;
                }
                mAlertHandler.sendMessage(msg);
            }
        }
    }

    /**
     * AlertDialog 보여주는 Handler
     */
    @SuppressLint("HandlerLeak")
    Handler mAlertHandler = new Handler(Looper.getMainLooper()) {
        // The handler runs on the main looper, so messages posted from doInBackground are shown on
        // the UI thread.
        @Override
        public void handleMessage(Message msg) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

            if(msg.what == MSG_UP_TO_DATE) {
                alert.setMessage(R.string.up_to_date).setPositiveButton(R.string.OK, null);
            }
            else if(msg.what == MSG_ILLEGAL_SIZE) {
                alert.setMessage(R.string.firmware_illegal_size).setPositiveButton(R.string.OK, null);
            }
            else if(msg.what == MSG_NOT_CONNECT) {
                alert.setMessage(R.string.check_connection).setPositiveButton(R.string.OK, null);
            }
            else if(msg.what == MSG_UPDATE_SUCCESS) {
                String message = String.format(
                        mContext.getResources().getString(R.string.firmware_update_success), CommonValue.getInstance().getModelName());
                alert.setMessage(message).setPositiveButton(R.string.OK, null);
            }
            else if(msg.what == MSG_UPDATE_FAIL) {
                // arg1 is a string resource id set by the sender.
                alert.setMessage(msg.arg1).setPositiveButton(R.string.OK, null);
            }
            else if(msg.what == MSG_DISPLAY_MESSAGE) {
                String message = (String)msg.obj;
                if (message != null)
                    alert.setMessage(message).setPositiveButton(R.string.OK, null);
            }
            else if(msg.what == MSG_USER_CHOOSE) {
                String message = (String)msg.obj;
                if (message != null) {
                    // OK starts the download with latestFirmwareUrl; Cancel only closes the
                    // dialog.
                    alert.setMessage(message).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new DownloadFileAsync().execute(latestFirmwareUrl);
                        }
                    }).setNegativeButton(R.string.cancel, null);
                }
            }
            // A dialog is shown for every message; a code not listed above shows a builder with no
            // message set.
            alert.create().show();
        }
    };
}
