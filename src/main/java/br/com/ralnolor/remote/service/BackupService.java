package br.com.ralnolor.remote.service;

import br.com.ralnolor.core.CloudAccount;
import br.com.ralnolor.core.CloudBackup;

/**
 * Backup Service interface.
 */
public interface BackupService {

    /**
     * Create a cloud account
     *
     * @param accountName cloud account name
     * @return cloud account
     */
    CloudAccount createCloudAccount(String accountName);

    /**
     * Get cloud account by code
     *
     * @param accountCode cloud account code
     * @return cloud account
     */
    CloudAccount getCloudAccountByCode(String accountCode);

    /**
     * Create backup.
     *
     * @param backup cloud backup
     * @return true if success
     */
    boolean createBackup(CloudBackup backup);

    /**
     * Get Cloud Backup Version
     *
     * @return Cloud Backup Version
     */
    int getCloudBackupVersion();

    /**
     * Get Backup
     *
     * @param cloudAccount Cloud Account
     * @return Backup
     */
    CloudBackup getBackup(CloudAccount cloudAccount);
}
