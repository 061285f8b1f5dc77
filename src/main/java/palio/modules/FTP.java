/*
 * Registers as module "ftp" and exposes remote file operations. Each public method follows the
 * same path: it looks up the connector named by its first argument on the owning instance, casts
 * it to FTPConnector and hands the remaining arguments to the method of the same name. The shorter
 * overloads only fill in a default and call the full form. The module keeps no state of its own
 * beyond the instance it was built with.
 */
package palio.modules;

import java.util.Properties;

import evvotix.modules.PalioParam;

import palio.Instance;
import palio.ModuleManager;
import palio.PalioException;
import palio.connectors.FTPConnector;
import palio.modules.core.Module;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

/**
 * This module exposes FTP operations.
 * It requires FTP connector for operations.
 */
public class FTP extends Module {

    private static final String VERSION = "1.0.4";
    static {
        // Runs once, when the class is initialised, so the module is known to the manager under
        // the name "ftp" before any instance is created.
        ModuleManager.registerModule("ftp", FTP.class, 2);
    }

    public FTP(Instance instance, Properties parameters) {
        super(instance, parameters);
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    //*******************************************************************************
    //* API
    //*******************************************************************************
    public void retriveFile(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME) String connector, String remoteFilePath, String localFilePath) throws PalioException {
        // The cast throws ClassCastException if the name refers to a connector of another type.
        FTPConnector ftp = (FTPConnector) instance.getConnector(connector);
        ftp.retriveFile(remoteFilePath, localFilePath);
    }
    
    public void storeFile(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, String remoteFilePath, String localFilePath, String type) throws PalioException {
        FTPConnector ftp = (FTPConnector) instance.getConnector(connector);
        // A non-null type must match a FileType constant name exactly, since valueOf is
        // case-sensitive, so "binary" fails where the constant name differs, with
        // IllegalArgumentException. A null type is passed on as null and is not converted.
        ftp.storeFile(remoteFilePath, localFilePath, type==null ? null : FTPConnector.FileType.valueOf(type));
    }

    public void storeFile(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, String remoteFilePath, String localFilePath) throws PalioException {
        // Same as the four-argument form with a null type, so no FileType lookup happens.
        storeFile(connector, remoteFilePath, localFilePath, null);
    }

    public String[] listFiles(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, String remoteFilePath, Boolean fullPath) throws PalioException {
        FTPConnector ftp = (FTPConnector) instance.getConnector(connector);
        // The Boolean is passed on as given, so a script may also send null here.
        return ftp.listFiles(remoteFilePath, fullPath);
    }

    public String[] listFiles(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, String remoteFilePath) throws PalioException {
        // Autoboxes false, so names come back without the full path unless the three-argument form
        // is used.
        return listFiles(connector, remoteFilePath, false);
    }

    public void deleteFile(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, String path) throws PalioException {
        FTPConnector ftp = (FTPConnector) instance.getConnector(connector);
        ftp.deleteFile(path);
    }

    public void renameFile(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, String oldName, String newName) throws PalioException {
        FTPConnector ftp = (FTPConnector) instance.getConnector(connector);
        ftp.renameFile(oldName, newName);
    }

    public void makeDirectory(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, String path) throws PalioException {
        FTPConnector ftp = (FTPConnector) instance.getConnector(connector);
        ftp.makeDirectory(path);
    }

    public void removeDirectory(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, String path) throws PalioException {
        FTPConnector ftp = (FTPConnector) instance.getConnector(connector);
        ftp.removeDirectory(path);
    }

    public long getFileSize(@PalioParam(meaning=PalioParamMeaning.CONNECTOR_NAME)String connector, String path) throws PalioException {
        FTPConnector ftp = (FTPConnector) instance.getConnector(connector);
        return ftp.getFileSize(path);
    }
}
