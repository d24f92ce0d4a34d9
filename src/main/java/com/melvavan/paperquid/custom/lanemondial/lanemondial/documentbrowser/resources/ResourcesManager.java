package com.melvavan.paperquid.custom.lanemondial.lanemondial.documentbrowser.resources;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Utility class in charge to manage and abstract al the async resources operations like disk I/O and networks calls.
 * The resources are stored in the application external files directory.
 */
public class ResourcesManager {

    /**
     * Log identifier tag.
     */
    public static final String TAG = "melvavan-" + ResourcesManager.class.getSimpleName();

    /**
     * The executor running the "downloads" from the external services.
     */
    private ExecutorService executorService;

    /**
     * Create the manager using the passed executor.
     * @param executorService the executor that run the downloads
     */
    public ResourcesManager(ExecutorService executorService, Context context) throws ExternalFolderUnavailableException {
        this(executorService, null, context);
    }

    /**
     * As {@link ResourcesManager#ResourcesManager(java.util.concurrent.ExecutorService, Context)} but permit to set the {@link ContentResolver} to use the result into the {@link DownloadTask}
     * @param executorService the executor that run the downloads
     * @param contentResolver the contentResolver to use into the tasks wheter needed
     */
    public ResourcesManager(ExecutorService executorService, ContentResolver contentResolver, Context context) throws ExternalFolderUnavailableException {
        this.executorService = executorService;
        this.contentResolver = contentResolver;
        // The folder is resolved before the migration runs, so missing external storage fails the
        // constructor before any migration is attempted.
        this.filesFolderDir = getFilesFolderDir(context);
        ensureDataMigratedOrThrow(context);
    }

    /**
     * Turns a migration IOException into ExternalFolderUnavailableException, so callers handle one
     * checked type. It runs on every construction and on every static getFile and getFileStream
     * call, so no file is read before the migration step has run.
     */
    private static void ensureDataMigratedOrThrow(Context context) throws ExternalFolderUnavailableException {
        try {
            MigrateDataFolderProcedure.migrateDataFromRootToSandboxIfNeeded(context);
        } catch (IOException cause) {
            Log.e(TAG, "The migrate data procedure failed, I can't let this procede so I'm trowing the " +
                    "ExternalFolderUnavailableException back!" , cause);
            throw new ExternalFolderUnavailableException("IOException while migrating the data folder", cause);
        }
    }

    ///////////////////////////////////
    // Resources common methods
    ///////////////////////////////////

    private static File getFilesFolderDir(Context context) throws ExternalFolderUnavailableException {
        // getExternalFilesDir returns null when shared storage is not available, for example when
        // it is unmounted.
        File filesFolderDir = context.getExternalFilesDir(null);
        if (filesFolderDir == null) {
            throw new ExternalFolderUnavailableException("External folder unavailable creating the ResourceManager");
        }
        return filesFolderDir;
    }

    /////////////////////////////////////
    // Path methods
    ////////////////////////////////////

    private File filesFolderDir;

    public File getFilesFolderDir() {
        return filesFolderDir;
    }

    ////////////////////////////////////
    // Utility methods
    ////////////////////////////////////

    /**
     * Crea una directory in filesFolderDir, ne fa prima il check di esistenza e ritorna vero se esiste o se è stata creata
     * @param dir
     * @return
     */
    public boolean createFolderSD(String dir) {

        File folder = new File(filesFolderDir, dir);
        // exists() is checked first because mkdirs() returns false for a folder that already
        // exists, and an existing folder must count as success.
        return folder.exists() || folder.mkdirs();
    }

    /**
     * Crea un file vuoto .nomedia per dire al dispositivo android di non "scansionare" i media (es.immagini)
     * dentro la directory passata
     * @param path
     */
    @Deprecated
    private void nomedia(File path) {
        try {
            File nomedia = new File(path, ".nomedia");
            if (!nomedia.exists())
                    nomedia.createNewFile();

        } catch (IOException e) {
        }
    }

    /**
     * Rimuove ricorsivamente tutto il contenuto di un folder
     * @param fileOrDirectory
     * @return
     */
    private boolean recursiveDelete(File fileOrDirectory) {
        try {
            // A null from list() (not a directory, or an I/O error) ends in the catch, and the
            // method returns false.
            for (String child : fileOrDirectory.list()) {
                File file = new File(fileOrDirectory, child);
                if (file.isDirectory())
                    recursiveDelete(file);
                file.delete();
            }
            // true only means no exception was thrown. The boolean results of delete() are not
            // checked.
            fileOrDirectory.delete();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Cancella la directory dir in filesFolderDir
     * @param dir
     * @return
     */
    public boolean deleteFolderSD(String dir) {
        boolean isDeleted = true;
        File folder = new File(filesFolderDir, dir);
        // A missing folder, or a path that is not a directory, is reported as deleted (true).
        if (folder.exists() && folder.isDirectory())
            isDeleted = recursiveDelete(folder);
        return isDeleted;
    }

    ///////////////////////////////////
    // Async methods
    ///////////////////////////////////

    ///////////////////////////////////
    // DOWNLOADS
    //////////////////////////////////

    /**
     * Download the resource data associated with the {@link RemoteResource}.
     * @param remoteResource the {@link RemoteResource} connected to this download task
     * @return the {@link Future} of the {@link DownloadTask} already submitted to the executor and ready to start with the next availbale slot
     */
    public Future<RemoteResource> downloadFile(RemoteResource remoteResource, DownloadTask.OnDownloadTaskListener remoteListener) {
        // Always passes fetchOnly as false.
        return downloadFile(remoteResource, remoteListener, false);
    }

    /**
     * As {@link ResourcesManager#downloadFile(RemoteResource, DownloadTask.OnDownloadTaskListener)} with
     * the additional fetchOnly option, which is currently not used.
     * @param remoteResource the {@link RemoteResource} connected to this download task
     * @param remoteListener the {@link DownloadTask.OnDownloadTaskListener} to register into the download execution
     * @param fetchOnly currently ignored
     * @return the {@link Future} of the {@link DownloadTask} already submitted to the executor and ready to start with the next availbale slot
     */
    public Future<RemoteResource> downloadFile(RemoteResource remoteResource, DownloadTask.OnDownloadTaskListener remoteListener, boolean fetchOnly) {
        // The resource is given the files folder before the task is built, so the task runs
        // against a path under the external files directory.
        remoteResource.prepareLocalFile(filesFolderDir);

        DownloadTask task = new DownloadTask(remoteResource);
        // A null resolver or null listener is simply not set on the task.
        if(contentResolver!=null)
            task.setContentResolver(contentResolver);
        if(remoteListener!=null)
            task.setDownloadTaskListener(remoteListener);
        // The task runs when a thread of the passed executor is free. The returned Future is the
        // only handle for its result or its failure.
        return executorService.submit(task);
    }

    ///////////////////////////////////
    // Content providers
    ///////////////////////////////////

    private ContentResolver contentResolver;

    ///////////////////////////////////
    // Static resources utilities
    ///////////////////////////////////

    /**
     * Return the {@link File} into the application external files directory for the passed relative path.
     * @param filePath the path relative to the application external files directory
     * @return the resource File
     */
    public static File getFile(String filePath, Context context) throws ExternalFolderUnavailableException {
        // Migration is checked before the path is built, so a failed migration throws instead of
        // returning a File in a folder that was not migrated.
        ensureDataMigratedOrThrow(context);
        return new File(getFilesFolderDir(context), filePath);
    }

    /**
     * Return the {@link InputStream} of the file at the passed relative path into the application
     * external files directory.
     * @param filePath the path relative to the application external files directory
     * @return the {@link InputStream} of the file
     * @throws FileNotFoundException if the file is not avaiable
     */
    public static InputStream getFileStream(String filePath, Context context) throws FileNotFoundException, ExternalFolderUnavailableException {
        ensureDataMigratedOrThrow(context);
        // getFile runs the same migration check again.
        File file = getFile(filePath, context);
        // Throws FileNotFoundException when the file is missing. The caller owns the stream and
        // must close it.
        return new FileInputStream(file);
    }

    ///////////////////////////////////
    // Getter & Setter
    ///////////////////////////////////

    /**
     * Return the thread executor to fork in new threads some loading processes.
     * @return the {@link java.util.concurrent.ExecutorService} set for this instance
     */
    public ExecutorService getExecutorService() {
        return executorService;
    }
}
