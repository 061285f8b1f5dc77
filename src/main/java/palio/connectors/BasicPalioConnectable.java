package palio.connectors;

import palio.PalioException;
import palio.pelements.PMedia;
import palio.pelements.PMimeType;
import palio.pelements.PObject;
import palio.pelements.PPage;
import palio.pelements.PPriv;
import palio.pelements.PRegion;
import palio.pelements.PRole;
import palio.pelements.PSession;
import palio.pelements.PTreeType;
import palio.pelements.PUser;

public interface BasicPalioConnectable {
    /** Return name of the connector.
     *
     * @return Name of the connector. For debug
     */
    public String getName();

    /** Tree Type
     *
     * @param id identifier of tree type
     * @return Objekt typu drzewa, mo¿e byæ <code>null</code>
     * @throws PalioException
     */
    public PTreeType getTreeType( Long id) throws PalioException;

    /** Pobranie listy stron
     */
    public java.util.Collection<PPage> getAllPages() throws PalioException;

    /**
     * Returns the page with the given id; the return and exception contract follows the other
     * single-element getters of this interface.
     */
    public PPage getPage( Long id) throws PalioException;

    /** Informacja o tym, ze strona zostala odwiedzona
     *
     * @param sessionID identyfikator sesji
     * @param pageID identyfikator strony
     * @param date czas odwiedzenia
     */
    public void visitingPage( Long sessionID,
                              Long pageID,
                              java.util.Date date
            ) throws PalioException;

    /**
     * Returns every object element the connector can serve, as typed PObject values.
     */
    public java.util.Collection<PObject> getAllObjects() throws PalioException;

    /**
     * Returns the object with the given id, read through this connector.
     */
    public PObject getObject(  Long objectID) throws PalioException;

    /** Pobranie listy media
     */
    public java.util.Collection<PMedia> getAllMedia() throws PalioException;

    /**
     * Returns the media element with the given id; media are written back through putMedia.
     */
    public PMedia getMedia( Long mediaID) throws PalioException;
    /** Zwraca typ mime o podanym id
     * @param id id
     */
    public PMimeType getMimeType( Long id) throws PalioException;


    /** Pobranie listy rol
     */
    public java.util.Collection<PRole> getAllRoles() throws PalioException;

    /**
     * Looks a role up by its numeric id; the overload below looks it up by its code instead.
     */
    public PRole getRole( Long id) throws PalioException;

    /**
     * Looks a role up by its code, so callers holding only a role code need no id.
     */
    public PRole getRole( String code) throws PalioException;


    /**
     * Grants a role to a user within a region; the date argument bounds how long the grant lasts.
     */
    public void addRoleToUser( Long userID,
                               Long roleID,
                               Long regionID,
                               java.util.Date to
            ) throws PalioException;

    /**
     * Revokes the grant of a role to a user in a region; the region is part of the key, so the
     * same role held in another region is a separate grant.
     */
    public void removeRoleFromUser( Long userID,
                                    Long roleID,
                                    Long regionID
            ) throws PalioException;

    /** Pobranie listy uprawnien
     */
    public java.util.Collection<PPriv> getAllPrivs() throws PalioException;

    /**
     * Looks a privilege up by its numeric id.
     */
    public PPriv getPriv( Long id) throws PalioException;

    /**
     * Looks a privilege up by its code.
     */
    public PPriv getPriv( String code) throws PalioException;


    /**
     * Looks a region up by its numeric id.
     */
    public PRegion getRegion( Long id) throws PalioException;

    /**
     * Looks a region up by its code.
     */
    public PRegion getRegion( String code) throws PalioException;

    /** Pobranie zadanego uzytkownika
     *
     * @param id identyfikator uzytkownika
     * @return Objekt uzytkownika
     */
    public PUser getUser( Long id) throws PalioException;
    /** Pobranie zadanego uzytkownika
     *
     * @param login login uzytkownika
     * @return Objekt uzytkownika
     */
    public PUser getUser(java.lang.String login
            ) throws PalioException ;

    /** Pobieranie wszystkich uzytkownikow
     */
    public java.util.Collection getUsers() throws PalioException;
    /** Dodanie uzytkownika
     *
     * @param id identyfikator uzytkownika
     * @param login login uzytkownika
     * @param validTo oznaczenie okresu waznosci uzytkownika
     * @throws PalioException
     */
    public void addUser( Long id,
                         java.lang.String login,
                         byte[] passBuf,
                         java.util.Date validTo,
                         Long lang,
                         Long state
            ) throws PalioException;
    /** Updatet an user
     *
     * @param id ID of the user
     * @param key Data to be changed
     * @param value New value
     * @throws PalioException
     */
    public void updateUser(
            Long id,
            java.lang.String key,
            Object value
            ) throws PalioException;

    /** Usuwa uzytkowanika
     *
     * @param id identyfikator uzytkownika
     * @throws palio.PalioException
     */
    public void removeUser( Long id) throws PalioException;
    /** Blokowanie uzytkownika
     *
     * @param id identyfikator uzytkownika
     * @throws PalioException
     */
    public void lockUser( Long id) throws PalioException;
    /** Odblokowanie uzytkownika
     *
     * @param id identyfikator uzytkownika
     * @throws PalioException
     */
    public void unlockUser( Long id) throws PalioException;
    /** Pobranie wolnego identyfikatora uzytkownika
     */
    public Long getFreeUserID() throws PalioException;

    /** Pobranie sesji
     *
     * @param sessionID identyfikator sesji
     * @return Obiekt sesji
     */
    public  PSession getSession(
            Long sessionID
            ) throws PalioException;

    /** Wczytanie sesji
     */
    public int loadSessions() throws PalioException;
    /** Pobranie wolnego identyfikatora sesji
     */
    public Long getFreeSessionID() throws PalioException;
    /** Dodanie sesji
     *
     * @param session nowa sesja
     * @throws PalioException
     */
    public void putSession(
            PSession session
            ) throws PalioException;
    /** Ustaw sesji obiekt uzytkownika
     *
     * @param session sesja
     * @throws PalioException
     */
    public void setUserSession(
            PSession session
            ) throws PalioException;
    /** Ustaw sesji obiekt regionu
     *
     * @param session sesja
     * @throws PalioException
     */
    public void setSessionRegion(
            PSession session
            ) throws PalioException;
    /** Aktywuje sesje
     */
    public void activateSession( PSession session, Long userID, String agent) throws PalioException;

    /** Update a session
     *
     * @param session Session to be updated
     * @param key The code of the session variable
     * @param value New value of the session variable
     * @throws PalioException
     */
    public void updateSessionParam(PSession session, java.lang.String key, java.lang.Object value)
            throws palio.PalioException;
    /** Add a new session variable
     *
     * @param session Session to be updated
     * @param key The code of the session variable
     * @param value Value of the session variable
     * @throws PalioException
     */
    public void addSessionParam(PSession session, java.lang.String key, java.lang.Object value)
            throws palio.PalioException;
    /** Zamkniecie sesji
     *
     * @param session sesja jaka ma byc zamknieta
     */
    public void closeSession(
            PSession session
            ) throws PalioException;

    /** Pobierz liste zdefiniowanych rol
     * @return LinkedList obiektow PRole
     * @throws PalioException
     */
    public java.util.LinkedList getRolesList() throws PalioException;
    /** Pobranie wolnego identyfikatora roli
     */
    public Long getFreeRoleID() throws PalioException;
    /** Tworzy rolê
     *
     * @param id id roli
     * @param code kod roli
     * @param description opis roli
     * @throws PalioException
     */
    public void createRole(Long id, java.lang.String code, java.lang.String description, String config,
                           Long valid
            ) throws PalioException;

    /** Tworzy rolê
     *
     * @param id id roli
     * @param code kod roli
     * @param description opis roli
     * @throws PalioException
     */
    public void createRole(Long id, java.lang.String code, java.lang.String description, String config
            ) throws PalioException;

    /** Aktualizuje rolê
     *
     * @param id id roli
     * @param code kod roli
     * @param description opis roli
     * @throws PalioException
     */
    public void updateRole(Long id, java.lang.String code, java.lang.String description, String config,
                           Long valid) throws PalioException;

    /** Usuwa role
     *
     * @param roleID id roli
     * @throws PalioException
     */
    public void deleteRole(Long roleID) throws PalioException;

    /** Pobierz liste zdefiniowanych uprawnien
     * @return LinkedList obiektow PPriv
     */
    public java.util.LinkedList getPrivsList() throws PalioException;

    /** Pobierz listê uprawnien roli o podanym id
     * @return LinkedList obiektow PPriv
     * @param roleId roleId
     */
    public java.util.LinkedList getRolePrivs(Long roleId) throws PalioException;

    /**
     * Returns the role and region pairs held by the given user, as a raw LinkedList whose element
     * type is set by the implementation.
     */
    public java.util.LinkedList getRolesRegionsForUser(Long userID
            ) throws PalioException;

    /** Pobranie wolnego identyfikatora uprawnienia
     */
    public Long getFreePrivID() throws PalioException;
    /** Tworzy nowe uprawnienie
     *
     * @param id identyfikator uprawnienia
     * @param roleID identyfikator roli
     * @param code kod uprawnienia
     * @param method metoda dla ktorej stosowane jest uprawnienie
     * @param description opis uprawnienia
     */
    public void createPriv(
            Long id, Long roleID,
            java.lang.String code, java.lang.String method,
            java.lang.String description
            ) throws PalioException;
    /** Usuwa uprawenienie
     *
     * @param id identyfikator uprawnienia
     * @throws palio.PalioException
     */
    public void deletePriv(Long id) throws PalioException;

    /**
     * Links an existing privilege to a role; both ids must already exist.
     */
    public void addPrivToRole( Long roleID, Long privID) throws PalioException;

    /**
     * Removes the link between a privilege and a role, leaving both in place.
     */
    public void remPrivFromRole( Long roleID,
                                 Long privID) throws PalioException;

    /**
     * Grants a role access to a page by page id.
     */
    public void addAccessPrivToPage( Long roleID,
                                     Long pageID) throws PalioException;


    /**
     * Withdraws a role's access to a page, the reverse of addAccessPrivToPage.
     */
    public void delAccessPrivFromPage( Long roleID, Long pageID) throws PalioException;

    /** Tworzy nowy region
     *
     * @param id id regionu
     * @param code kod regionu
     * @param description opis regionu
     * @param upRegionID id region wyzszego poziomu
     * @throws PalioException
     */
    public void createRegion(Long id, java.lang.String code, java.lang.String description, Long upRegionID) throws PalioException;

    /** Usuwa region
     *
     * @param id id regionu
     * @throws PalioException
     */
    public void deleteRegion(Long id) throws PalioException;

    /** Pobranie wolnego identyfikatora regionu
     */
    public Long getFreeRegionID() throws PalioException;

    /** Put media into the database
     *
     * @param media Media to be inserted
     */
    public void putMedia(
            PMedia media
            ) throws PalioException;

    /** Put object into the database
     *
     * @param obj Objekt to be inserted
     */
    public void putObject( PObject obj
            ) throws PalioException;

    /** Load all config params
     *
     * @return Return all config params in java.util.Properties object
     */
    public java.util.Properties loadConfig() throws PalioException;

    /** Updatet configuration
     *
     * @param configKey Key of the config param
     * @param configValue Value of the config param
     */
    public void setConfig(
            String configKey,
            String configValue
            ) throws PalioException;

}
