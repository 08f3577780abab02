create table t_ifm_accountfrozen (
    fid bigint primary key,
    faccountid bigint,
    ffrozentype varchar(36),
    fbillstatus varchar(1),
    ffrozenamount decimal(23, 10),
    ftotalfrozenamount decimal(23, 10),
    funthawamt decimal(23, 10),
    fauditdate timestamp
);

create table t_bei_transdetail (
    fid bigint primary key,
    faccountbankid bigint,
    fcurrencyid bigint,
    fbizdate timestamp,
    ftransbalance decimal(23, 10)
);
